/*
 * Integration tests that run Main end to end against a local PostgreSQL database, the way a user
 * would, and then read back the rows it stored. One class setup opens a shared JDBC connection,
 * loads the sample match once and keeps its id. The query tests then flatten each matching row
 * with filas and compare the rows, in order, with expected strings. The last two tests run Main
 * again, with broken contexts and with a hand-written match directory.
 */
package uy.edu.solleren.forrest.forrestloganalyser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import uy.edu.solleren.forrest.forrestloganalyser.model.MainModel;

/**
 * Corre Main sobre el partido de ejemplo (sample/partido), como lo corre un usuario, y lee las filas de ese partido.
 */
public class MainTest
{
	private static Connection connection;
	/**
	 * Taken right after the first run. Later tests run Main again and change MainModel's id, but
	 * the tests that check the sample match keep reading this one.
	 */
	private static int idPartido;

	@BeforeClass
	public static void cargarEjemplo() throws Exception
	{
		// Uses the same database and credentials that cfg/contexto.xml holds; the failure test
		// builds its broken copies by replacing exactly these values in that file.
		connection = DriverManager.getConnection("jdbc:postgresql://localhost:5432/forrest", "forrest", "forrest");
		// The arguments are the context file, the match directory, the home team name and the away
		// team name. The names come back as locatario and visitante.
		Main.main(new String[] {"cfg/contexto.xml", "sample/partido", "Locales", "Visitantes"});
		idPartido = MainModel.getIdPartido();
	}

	/** Las filas del partido dado, cada una con sus columnas separadas por | */
	private static List<String> filas(String sql, int partido) throws Exception
	{
		List<String> filas = new ArrayList<String>();
		// Binds exactly one parameter, so every query passed in must have a single ? standing for
		// the match id.
		PreparedStatement stmt = connection.prepareStatement(sql);
		stmt.setInt(1, partido);
		ResultSet rs = stmt.executeQuery();
		while (rs.next())
		{
			StringBuffer fila = new StringBuffer();
			// Columns are 1-based. A SQL null is appended as the text null, as in
			// 1|Posesion|null|55.5. With no order by, rows come in the database's order, so every
			// multi-row check sorts.
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
				fila.append(i > 1 ? "|" : "").append(rs.getString(i));
			filas.add(fila.toString());
		}
		return filas;
	}

	@Test
	public void registraElPartido() throws Exception
	{
		// Checks that the run took the next free id. If the earlier ids are 1 to 6, the query
		// returns 7, which must equal idPartido; with no earlier match, coalesce gives 0 + 1 = 1.
		assertEquals(Arrays.asList(String.valueOf(idPartido)),
				filas("select coalesce(max(id_partido), 0) + 1 from partidos where id_partido < ?", idPartido));
		// getString renders PostgreSQL booleans as t or f. Here t means the match was dated today.
		assertEquals(Arrays.asList("Locales|Visitantes|t"),
				filas("select locatario, visitante, fecha = current_date from partidos where id_partido = ?", idPartido));
	}

	@Test
	public void cargaLasAcciones() throws Exception
	{
		assertEquals(Arrays.asList("5|2|2|t"), filas("select ciclo, nro_agente, tipo, ejecuto from acciones_clearball where id_partido = ?", idPartido));
		assertEquals(Arrays.asList("10|3|5|30|1|t", "10|3|6|10|1|f", "20|5|7|-15|2|t"), filas("select ciclo, nro_agente, nro_agente_receptor, direccion, tipo, ejecuto "
				+ "from acciones_passto where id_partido = ? order by ciclo, nro_agente_receptor", idPartido));
		// The two dribbles share cycle, agent, direction and type and differ only in ejecuto, so
		// sorting on it puts f before t.
		assertEquals(Arrays.asList("12|5|45|2|f", "12|5|45|2|t"), filas("select ciclo, nro_agente, direccion, tipo, ejecuto from acciones_dribble where id_partido = ? order by ejecuto", idPartido));
		assertEquals(Arrays.asList("22|8|t"), filas("select ciclo, nro_agente, ejecuto from acciones_intercept where id_partido = ?", idPartido));
		assertEquals(Arrays.asList("30|4|90|t"), filas("select ciclo, nro_agente, direccion, ejecuto from acciones_moveto where id_partido = ?", idPartido));
		assertEquals(Arrays.asList("31|6|f"), filas("select ciclo, nro_agente, ejecuto from acciones_moveposest where id_partido = ?", idPartido));
		assertEquals(Arrays.asList("32|7|12.5|t"), filas("select ciclo, nro_agente, angulo, ejecuto from acciones_score where id_partido = ?", idPartido));
	}

	@Test
	public void cargaLosDatosDelPartido() throws Exception
	{
		// One ball position is stored per action cycle, eight in all, including x 53 for the score
		// at cycle 32.
		assertEquals(Arrays.asList("5|-40|0", "10|10|20", "12|20|0", "20|40|-20", "22|-10|25", "30|-20|-30", "31|45|25", "32|53|0"),
				filas("select ciclo, x, y from posicion_pelota where id_partido = ? order by ciclo", idPartido));
		assertEquals(Arrays.asList("10|Locales|3"), filas("select ciclo, equipo, agente from jugador_pelota where id_partido = ?", idPartido));
		assertEquals(Arrays.asList("2|1|t"), filas("select goles_locatario, goles_visitante, finalizado_ok from partidos where id_partido = ?", idPartido));
	}

	@Test
	public void cargaSoloLosIndicadoresListados() throws Exception
	{
		// Identifiers follow the indicator's position in the kpi file, and an indicator without a
		// modifier stores null.
		assertEquals(Arrays.asList("1|Posesion|null|55.5", "2|PlPasesOk|3|12", "3|TRemates|1|4"),
				filas("select identificador, nombre_var, modificador, valor from indicadores where id_partido = ? order by identificador", idPartido));
	}

	@Test
	public void cargaLosHechosDeAcciones() throws Exception
	{
		// clave: accion, tiempo, zona de la pelota y agente; los dos dribbles del ciclo 12 suman en una fila;
		// en el score del ciclo 32 la pelota esta mas alla del fondo (x 53) y cuenta en la zona 11
		assertEquals(Arrays.asList("1|5|2|2|1", "2|12|8|5|2", "3|22|4|8|1", "4|31|10|6|1", "5|30|6|4|1", "7|32|11|7|1"),
				filas("select id_acciones, id_tiempo, id_pospelota, id_agentes, med_cantacciones from hechos "
						+ "where id_partidos = ? and id_acciones <> 6 order by id_acciones", idPartido));
	}

	@Test
	public void cargaLosHechosDePases() throws Exception
	{
		// ciclo 10: sin clearball despues, el dribble del receptor 5 da bien el primer pase y mal el segundo;
		// ciclo 20: lo siguiente es un intercept
		assertEquals(Arrays.asList("10|7|3|2|2|1|1", "20|12|5|1|1|0|1"),
				filas("select id_tiempo, id_pospelota, id_agentes, med_cantacciones, med_cantpases, med_cantpasesok, med_cantpasesnok "
						+ "from hechos where id_partidos = ? and id_acciones = 6 order by id_tiempo", idPartido));
	}

	@Test
	public void cargaLosHechosDeIndicadoresListados() throws Exception
	{
		// Only identifiers 1 and 3 reach the indicator facts; identifier 2, PlPasesOk, is loaded
		// into indicadores but not here.
		assertEquals(Arrays.asList("1|55.5", "3|4"),
				filas("select id_indicador, med_valor from hechos_indicadores where id_partido = ? order by id_indicador", idPartido));
	}

	@Test
	public void informaElContextoYLaBaseQueFallan() throws Exception
	{
		String xml = new String(Files.readAllBytes(Paths.get("cfg/contexto.xml")), "UTF-8");
		Path contexto = Files.createTempFile("contexto", ".xml");
		// A wrong password, so the context loads but the connection fails.
		Files.write(contexto, xml.replace("<password>forrest</password>", "<password>otra</password>").getBytes("UTF-8"));
		// una base sin la tabla partidos: no hay id de partido que usar
		Path otraBase = Files.createTempFile("contexto", ".xml");
		Files.write(otraBase, xml.replace("5432/forrest<", "5432/postgres<").getBytes("UTF-8"));
		ByteArrayOutputStream salida = new ByteArrayOutputStream();
		PrintStream original = System.out;
		// Every message printed by the three runs is captured. Autoflush sends each println into
		// the buffer at once.
		System.setOut(new PrintStream(salida, true));
		try
		{
			// A context file that does not exist, for the context error message.
			Main.main(new String[] {"cfg/noexiste.xml", "sample/partido", "Locales", "Visitantes"});
			Main.main(new String[] {contexto.toString(), "sample/partido", "Locales", "Visitantes"});
			Main.main(new String[] {otraBase.toString(), "sample/partido", "Locales", "Visitantes"});
		}
		finally
		{
			// Restored in finally, so later tests print normally even if Main throws.
			System.setOut(original);
		}
		// The whole captured output is the failure message, so a missing line can be seen next to
		// what was actually printed.
		assertTrue(salida.toString(), salida.toString().contains("Main::main - Error al cargar el contexto"));
		assertTrue(salida.toString(), salida.toString().contains("Main::main - Error al conectarse a la bd"));
		assertTrue(salida.toString(), salida.toString().contains("MainModel::setIdPartido - Error al obtener el id del partido"));
	}

	@Test
	public void saltaLaLineaMalFormadaYCargaElResto() throws Exception
	{
		Path dir = Files.createTempDirectory("partido");
		// The first line has a non-numeric agent and is expected to be skipped. The blank line is
		// also skipped, and only the cycle 11 line loads.
		Files.write(dir.resolve("partido.log"), Arrays.asList("10: TLog: ACCION: EJECUTA: 1: AGENTE: xx: ACCION: INTERCEPT", "",
				"11: TLog: ACCION: EJECUTA: 1: AGENTE: 64: ACCION: INTERCEPT"));
		// una linea en blanco y un indicador sin su valor
		Files.write(dir.resolve("partido.kpi"), Arrays.asList("Posesion 55.5", "", "TRemates 1", "PlPasesOk 3 12"));
		Main.main(new String[] {"cfg/contexto.xml", dir.toString(), "Locales", "Visitantes"});
		// Reads MainModel's id again rather than idPartido, because this run created a new match.
		assertEquals(Arrays.asList("11|4"), filas("select ciclo, nro_agente from acciones_intercept where id_partido = ?", MainModel.getIdPartido()));
		// sin las 10 lineas FIN_PARTIDO el partido no finalizo bien
		assertEquals(Arrays.asList("f"), filas("select finalizado_ok from partidos where id_partido = ?", MainModel.getIdPartido()));
		// The numbering counts every kpi line, so PlPasesOk on the fourth line gets identifier 4,
		// even though the blank line and the valueless TRemates are not stored.
		assertEquals(Arrays.asList("1|Posesion", "4|PlPasesOk"),
				filas("select identificador, nombre_var from indicadores where id_partido = ? order by identificador", MainModel.getIdPartido()));
		// y la corrida llega al cubo
		assertEquals(Arrays.asList("1|55.5"), filas("select id_indicador, med_valor from hechos_indicadores where id_partido = ?", MainModel.getIdPartido()));
	}
}
