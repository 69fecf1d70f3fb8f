-- Esquema de la base: las tablas y columnas que lee y escribe el programa.

create table partidos (
	id_partido integer primary key,
	fecha date,
	locatario varchar(100),
	visitante varchar(100),
	finalizado_ok boolean,
	goles_locatario integer,
	goles_visitante integer
);

create table posicion_pelota (id_partido integer, ciclo integer, x real, y real);

create table jugador_pelota (id_partido integer, ciclo integer, equipo varchar(100), agente integer);

create table acciones_intercept (id_partido integer, ciclo integer, nro_agente integer, ejecuto boolean);

create table acciones_passto (id_partido integer, ciclo integer, nro_agente integer, nro_agente_receptor integer,
	direccion integer, tipo integer, ejecuto boolean);

create table acciones_dribble (id_partido integer, ciclo integer, direccion integer, tipo integer, nro_agente integer,
	ejecuto boolean);

create table acciones_clearball (id_partido integer, ciclo integer, nro_agente integer, tipo integer, ejecuto boolean);

create table acciones_moveto (id_partido integer, ciclo integer, nro_agente integer, direccion integer, ejecuto boolean);

create table acciones_moveposest (id_partido integer, ciclo integer, nro_agente integer, ejecuto boolean);

create table acciones_score (id_partido integer, ciclo integer, nro_agente integer, angulo real, ejecuto boolean);

create table indicadores (identificador integer, id_partido integer, nombre_var varchar(100), modificador varchar(100),
	valor varchar(100));

create table dim_tiempo (identificador integer, ciclo integer);
insert into dim_tiempo select c, c from generate_series(0, 6000) c;

create table hechos (id_acciones integer, id_tiempo integer, id_partidos integer, id_pospelota integer,
	id_agentes integer, med_cantacciones integer, med_cantpases integer, med_cantpasesok integer,
	med_cantpasesokcoord integer, med_cantpasesnok integer);

create table hechos_indicadores (id_partido integer, id_indicador integer, med_valor real);
