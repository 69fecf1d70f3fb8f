/*
 * Turns the stored rows of the current match into cube facts. Each action table is read row by
 * row. Every row's ciclo is mapped to a dim_tiempo identifier, and the ball position at that cycle
 * is mapped to a zone code. A hechos row keyed by action, time, match, zone and agent is then
 * updated or inserted, which adds one to med_cantacciones. Passes also get ok/nok counts from a
 * look at the events that follow them. Last, indicator values whose names are listed in a config
 * file are copied into hechos_indicadores. All steps share MainModel's connection, and each loader
 * commits once at its end or rolls back on SQLException.
 */
package uy.edu.solleren.forrest.forrestloganalyser.app;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import uy.edu.solleren.forrest.forrestloganalyser.model.MainModel;

public class CargarCubos
{
	public void procesar()
	{
		// Each call passes the action dimension id and the table it reads. Id "6" belongs to the
		// pass loader below. Every loader commits separately, so a failure in one rolls back only
		// that loader's uncommitted work.
		cargarDimAcciones("1","acciones_clearball");
		
		cargarDimAcciones("2","acciones_dribble");
		
		cargarDimAcciones("3","acciones_intercept");
		
		cargarDimAcciones("4","acciones_moveposest");

		cargarDimAcciones("5","acciones_moveto");
  
		cargarDimAcciones("7","acciones_score");
		
		cargarDimAccionesPass();
		
		cargarIndicadores();
	}

	private void cargarDimAccionesPass()
	{
		String sqlSentence = "";
		String id_partido = "";
		String ciclo = "";
		String nro_agente = "";
		String dim_tiempo = "";
		String dim_acciones = "";
		String dim_pospelota = "";
		double posx = 0;
		double posy = 0;
		int agente_receptor = 0;
		
		int cant_pases = 0;
		int cant_pases_ok = 0;
		int cant_pases_nok = 0;
		int cant_pases_ok_coord = 0;
		
		Connection connection = MainModel.getDataBase().getConnection();

		try 
		{
			sqlSentence = new StringBuffer().append("Select * from acciones_passto where id_partido = ")
							    .append(MainModel.getIdPartido()).toString();

			MainModel.getLogger().logDebug(new StringBuffer().append("CargarCubos::procesar - Voy a ejecutar la sentencia: ")
					.append(sqlSentence).toString());
				
    	    Statement stmt = connection.createStatement();
			ResultSet rs = stmt.executeQuery(sqlSentence);
			
			// Every fact written by this method uses action id 6.
			dim_acciones = "6";/*PASS*/
			while (rs.next()) 
			{
				ciclo = rs.getString("ciclo");
				
				sqlSentence = new StringBuffer().append("Select identificador from dim_tiempo where ciclo=")
							    	.append(ciclo).toString(); 
				Statement stmt2 = connection.createStatement();
				ResultSet rs2 = stmt2.executeQuery(sqlSentence);
				// The last matching row wins. If no dim_tiempo row exists for this ciclo,
				// dim_tiempo keeps the value from the previous pass (or "" for the first one).
				while (rs2.next()) 
				{
					dim_tiempo =  rs2.getString("identificador");
		    	}
				rs2.close();
				stmt2.close();
				
				id_partido = rs.getString("id_partido");
				
				sqlSentence = new StringBuffer().append("Select * from posicion_pelota where id_partido=")
			    	.append(MainModel.getIdPartido()).append(" and ciclo=").append(ciclo).toString();
				
				stmt2 = connection.createStatement();
				rs2 = stmt2.executeQuery(sqlSentence);
				// With no posicion_pelota row for this cycle, the previous pass's position is
				// reused. At the start this is (0,0), which getPosPelota maps to "8": x falls in
				// [0,36) and y in [-16.5,16.5).
				while (rs2.next()) 
				{
					posx = rs2.getDouble("x");
					posy = rs2.getDouble("y");		

		    	}
				dim_pospelota = getPosPelota(posx,posy);
				rs2.close();
				stmt2.close();
				
				nro_agente = rs.getString("nro_agente");
				agente_receptor = rs.getInt("nro_agente_receptor");
				
				// Each pass row counts as one pass and as exactly one of ok or nok.
				cant_pases=1;
				
				// The receiver and the pass cycle decide success: the pass is ok only if the next
				// qualifying event after this cycle belongs to that receiver.
				if(elpasefueok(agente_receptor,ciclo))
				{
					
					cant_pases_nok=0;
					cant_pases_ok=1; 
				}
				else
				{
					cant_pases_ok=0;
					cant_pases_nok=1;
					
				}
				
				// los pases coordinados (centros) aun no se detectan
				cant_pases_ok_coord = 0;
				
				sqlSentence = new StringBuffer().append("Select * from hechos where id_acciones=").append(dim_acciones).append(
						" and id_tiempo=").append(dim_tiempo).append(" and id_partidos=").append(id_partido).append
						(" and id_pospelota=").append(dim_pospelota).append(" and id_agentes=").append(nro_agente).toString();

				stmt2 = connection.createStatement();
				rs2 = stmt2.executeQuery(sqlSentence);
				
				// An existing fact for the same five keys is incremented rather than duplicated.
				// The update leaves med_cantpasesokcoord untouched because it is always zero here.
				if (rs2.next()) 
				{

					sqlSentence = new StringBuffer().append("update hechos set med_cantacciones = med_cantacciones +1, ")
									.append(" med_cantpases= med_cantpases +").append(cant_pases)
									.append(", med_cantpasesok= med_cantpasesok +").append(cant_pases_ok)
									.append(", med_cantpasesnok= med_cantpasesnok +").append(cant_pases_nok)
									.append(" where id_acciones=").append(dim_acciones)
									.append(" and id_tiempo=").append(dim_tiempo)
									.append(" and id_partidos=").append(id_partido)
									.append(" and id_pospelota=").append(dim_pospelota)
									.append(" and id_agentes=").append(nro_agente).toString();
			    	// The lookup statement is closed before stmt2 is reused for the write.
			    	rs2.close();
			    	stmt2.close();
			    	
			    	stmt2 = connection.createStatement();
					stmt2.executeUpdate(sqlSentence);
					stmt2.close();
					
		    	}
				else
				{
					// A new fact starts with med_cantacciones at 1 and the pass counters of this
					// single pass, for example 1,1,0,0 for an ok pass.
					sqlSentence = new StringBuffer().append("insert into hechos(id_acciones, id_tiempo, id_partidos, id_pospelota, id_agentes," +
								" med_cantacciones, med_cantpases, med_cantpasesok, med_cantpasesokcoord, med_cantpasesnok) values (")
									.append(dim_acciones)
									.append(",").append(dim_tiempo)
									.append(",").append(id_partido)
									.append(",").append(dim_pospelota)
									.append(",").append(nro_agente)
									.append(",1,").append(cant_pases)
									.append(",").append(cant_pases_ok)
									.append(",").append(cant_pases_ok_coord)
									.append(",").append(cant_pases_nok)
									.append(")").toString();
	
					
					rs2.close();
			    	stmt2.close();
			    	
			    	stmt2 = connection.createStatement();
					stmt2.executeUpdate(sqlSentence);
					stmt2.close();
				}	
			}
			rs.close();
			stmt.close();
			// Commit happens once, after all passes of the match are written. An SQLException on
			// any row rolls back every fact written since the last commit.
			connection.commit();
		}
		catch (SQLException e)
		{
			try{connection.rollback();}catch(Exception rb){}
		}
	}
	
	/**
	 * Same walk as the pass loader, for any action table that has ciclo, id_partido and nro_agente
	 * columns, with dim_acciones as the fixed action key. It counts only actions, with no pass
	 * measures.
	 */
	private void cargarDimAcciones(String dim_acciones, String tabla)
	{
		String sqlSentence = "";
		String id_partido = "";
		String ciclo = "";
		String nro_agente = "";
		String dim_tiempo = "";
		String dim_pospelota = "";
		double posx = 0;
		double posy = 0;
		
		Connection connection = MainModel.getDataBase().getConnection();
		
		try 
		{
			sqlSentence = new StringBuffer().append("Select * from ").append(tabla).append(" where id_partido = ")
						    .append(MainModel.getIdPartido()).toString();

			MainModel.getLogger().logDebug(new StringBuffer().append("CargarCubos::procesar - Voy a ejecutar la sentencia: ")
					.append(sqlSentence).toString());
				
	    	Statement stmt = connection.createStatement();
			ResultSet rs = stmt.executeQuery(sqlSentence);
	
			while (rs.next()) 
			{
				ciclo = rs.getString("ciclo");
				
				sqlSentence = new StringBuffer().append("Select identificador from dim_tiempo where ciclo=")
						    	.append(ciclo).toString(); 

				Statement stmt2 = connection.createStatement();
				ResultSet rs2 = stmt2.executeQuery(sqlSentence);
				// As in the pass loader, a missing dim_tiempo or posicion_pelota row leaves the
				// previous row's value (or the initial ""/(0,0)) in place.
				while (rs2.next()) 
				{
					dim_tiempo =  rs2.getString("identificador");
		    	}
				rs2.close();
				stmt2.close();
				
				id_partido = rs.getString("id_partido");
				
				sqlSentence = new StringBuffer().append("Select * from posicion_pelota where id_partido=")
			    	.append(MainModel.getIdPartido()).append(" and ciclo=").append(ciclo).toString();
				
				stmt2 = connection.createStatement();
				rs2 = stmt2.executeQuery(sqlSentence);
				while (rs2.next()) 
				{
					posx = rs2.getDouble("x");
					posy = rs2.getDouble("y");		

		    	}
				dim_pospelota = getPosPelota(posx,posy);
				
				rs2.close();
				stmt2.close();
				
				nro_agente = rs.getString("nro_agente");
				sqlSentence = new StringBuffer().append("Select * from hechos where id_acciones=").append(dim_acciones).append(
							" and id_tiempo= ").append(dim_tiempo).append(" and id_partidos=").append(id_partido).append
							(" and id_pospelota=").append(dim_pospelota).append(" and id_agentes=").append(nro_agente).toString();

				MainModel.getLogger().logDebug(new StringBuffer().append("CargarCubos::procesar - Voy a ejecutar la sentencia: ")
						.append(sqlSentence).toString());
					
				stmt2 = connection.createStatement();
				rs2 = stmt2.executeQuery(sqlSentence);
				
				// When the five-key fact exists only med_cantacciones grows by one; otherwise a
				// row is inserted with the count at 1, and its other measure columns are not set.
				if (rs2.next()) 
				{
					sqlSentence = new StringBuffer().append("update hechos set med_cantacciones = med_cantacciones +1 ").append(
								" where id_acciones=").append(dim_acciones).append(" and id_tiempo=").append(dim_tiempo).append(
								" and id_partidos=").append(id_partido).append(" and id_pospelota=").append(dim_pospelota).
								append(" and id_agentes=").append(nro_agente).toString();
					
				    rs2.close();
				    stmt2.close();
				    
				    stmt2 = connection.createStatement();
					stmt2.executeUpdate(sqlSentence);
					stmt2.close();
		    	}
				else
				{
					sqlSentence = new StringBuffer().append("insert into hechos(id_acciones, id_tiempo, id_partidos, " +
									"id_pospelota, id_agentes, med_cantacciones) values (")
										.append(dim_acciones).append(",").append(dim_tiempo).append(",").append(id_partido)
										.append(",").append(dim_pospelota).append(",").append(nro_agente).append(",1)").toString();
			    	
					rs2.close();
			    	stmt2.close();
			    	
			    	stmt2 = connection.createStatement();
					stmt2.executeUpdate(sqlSentence);
					stmt2.close();
				}
			}
			rs.close();
			stmt.close();
			connection.commit();
		}
		catch (SQLException e)
		{
			try{connection.rollback();}catch(Exception rb){}
		}
	}
	
	/**
	 * Maps a field position to a zone code from "1" to "12". x is split into four bands at -36, 0
	 * and 36; the outer bands also take a ball beyond the field's ends. Within each band, y from
	 * 16.5 to 34 gives the first code, -16.5 to 16.5 the second, and anything else the third.
	 * Example: (10, 20) gives "7".
	 */
	private String getPosPelota(double posx, double posy)
	{
		String dim_pospelota = "";
		
		// The bands are checked from the lowest x upward, so each x matches exactly one band, with
		// its lower bound inclusive. A NaN x fails every test and the result stays "".
		if (posx < -36)
	    {
		   if (((16.5 <= posy)&&(posy < 34)))
			  dim_pospelota = "1";
		   else
			{
			   if (((-16.5 <= posy)&&(posy < 16.5)))
				   dim_pospelota = "2";
			   else
				   dim_pospelota = "3";
			}
	   	}
	    else
	    {
	    	if (((-36 <= posx)&&(posx < 0)))
	    	{
	    		if (((16.5 <= posy)&&(posy < 34)))
	    			dim_pospelota = "4";
	    		else
	    		{
	    			if (((-16.5 <= posy)&&(posy < 16.5)))
	    				dim_pospelota = "5";
	    			else
	    				dim_pospelota = "6";
	    		}
	    	}
	    	else
	    	{
	    		if ( ((0 <= posx)&&(posx < 36)) )
	    		{
	    			if (((16.5 <= posy)&&(posy < 34)))
	    				dim_pospelota = "7";
	    			else
	    			{
	    				if (((-16.5 <= posy)&&(posy < 16.5)))
	    					dim_pospelota = "8";
	    				else
	    					dim_pospelota = "9"; 
	    			}	
	    		}
	    		else
	    		{
	    			if (36 <= posx)
	    				{
	    					if (((16.5 <= posy)&&(posy < 34)))
	    						dim_pospelota = "10";
	    					else
	    					{
	    						if (((-16.5 <= posy)&&(posy < 16.5)))
	    							dim_pospelota = "11";
	    						else
	    							dim_pospelota = "12";	
	    					}	
	    				}
	    		}
	    	}
	    }
	     
		return dim_pospelota;
	}

	/**
	 * Copies every indicator row of this match whose nombre_var is in the configured list. The
	 * identificador becomes id_indicador and valor, read as a float, becomes med_valor.
	 */
	private void cargarIndicadores() 
	{
		String sqlSentence = "";
		String indicador = "";
		
		Connection connection = MainModel.getDataBase().getConnection();
		
		try 
		{
			sqlSentence = new StringBuffer().append("Select * from indicadores where id_partido = ")
							    .append(MainModel.getIdPartido()).append(" and nombre_var in ")/*Aqui pasar la lista de variables que queremos*/
							    .append(getVariablesIndACargar()).toString();

			MainModel.getLogger().logDebug(new StringBuffer().append("CargarCubos::procesar - Voy a ejecutar la sentencia: ")
					.append(sqlSentence).toString());
				
    		Statement stmt = connection.createStatement();
			ResultSet rs = stmt.executeQuery(sqlSentence);
	
			while (rs.next()) 
			{
				indicador = rs.getString("identificador");
				
				// Prints each indicator id to standard output as it is copied.
				System.out.println(indicador);
				
				sqlSentence = new StringBuffer().append("insert into hechos_indicadores(id_partido,id_indicador,med_valor) values (")
							      .append(MainModel.getIdPartido()).append(",").append(indicador).append(",").
							      append(rs.getFloat("valor")).append(")").toString();

				Statement stmt2 = connection.createStatement();
				stmt2.executeUpdate(sqlSentence);
				stmt2.close();
			}
			rs.close();
			stmt.close();
		    connection.commit();
		}
		catch (SQLException e)
		{
			try{connection.rollback();}catch(Exception rb){}
		}
	}
	
	/**
	 * Builds an SQL IN list from cfg/kpisForCube.cfg, a path taken relative to the working
	 * directory. Each line is quoted, with its single quotes doubled, and the items are joined by
	 * commas. For example, the lines kpiA and o'k give ('kpiA','o''k'). A missing or empty file
	 * gives "()", and a blank line adds ''.
	 */
	private String getVariablesIndACargar() 
	{
		String variables = "";
		String linea = "";
		
		try 
		{
			BufferedReader lector = new BufferedReader(new FileReader("cfg/kpisForCube.cfg"));
			  
			while((linea = lector.readLine()) != null)
			{
				if (!variables.equals(""))
					variables = new StringBuffer().append(variables).append(",").toString();
					
				variables = new StringBuffer().append(variables).append("'").append(linea.replace("'", "''")).append("'").toString();
			}
			lector.close();
		}
		catch (FileNotFoundException f)
		{ }
		catch (IOException i)
		{ }
		
		return new StringBuffer().append("(").append(variables).append(")").toString();
	}

	
	/**
	 * Decides whether a pass at ciclo reached nro_agente by finding the earliest later event
	 * across five action tables. cicloParcial starts at Integer.MAX_VALUE and each hit lowers it,
	 * so later queries only look before the earliest event found so far. On equal cycles the table
	 * checked earlier wins, because the bound is strict. No event at all returns false.
	 */
	private boolean elpasefueok(int nro_agente,String ciclo)
	{
		boolean retorno =  false;
				
		String sqlSentence = "";
		int cicloParcial = Integer.MAX_VALUE;
			
		Connection connection = MainModel.getDataBase().getConnection();
		
		try 
		{
			
			// Example: a pass at 100 to agent 7, a clearball by 7 at 120 (true, window now <120),
			// an intercept at 110 (false, window <110), then a passto by 7 at 105 gives true.
			sqlSentence = new StringBuffer().append("Select * from acciones_clearball where id_partido = ")
				.append(MainModel.getIdPartido()).append(" and ciclo > ").append(ciclo).append(" order by ciclo").toString();

			Statement stmt = connection.createStatement();
					
			ResultSet rs = stmt.executeQuery(sqlSentence);
			
			//debe ser el jugador que recibio el pase
			
			if(rs.next()) 
			{
				retorno= (rs.getInt("nro_agente") == nro_agente);
				cicloParcial = rs.getInt("ciclo");
			
			}
			rs.close();
			stmt.close();
			
			sqlSentence = new StringBuffer().append("Select * from acciones_dribble where id_partido = ")
					.append(MainModel.getIdPartido()).append(" and ciclo > ").append(ciclo).append(" and ciclo < ")
					.append(cicloParcial).append(" order by ciclo").toString();
				
			stmt = connection.createStatement();
			rs = stmt.executeQuery(sqlSentence);
				
				//debe ser el jugador que recibio el pase
			if (rs.next()) 
			{
				retorno= (rs.getInt("nro_agente") == nro_agente);
				cicloParcial = rs.getInt("ciclo");				
			}
			rs.close();
			stmt.close();
			
			sqlSentence = new StringBuffer().append("Select * from acciones_intercept where id_partido = ")
					.append(MainModel.getIdPartido()).append(" and ciclo > ").append(ciclo).append(" and ciclo < ")
					.append(cicloParcial).append(" order by ciclo").toString();
			
			stmt = connection.createStatement();
			rs = stmt.executeQuery(sqlSentence);
			// An intercept counts against the pass whoever made it, so the agent is not compared.
			if (rs.next()) 
			{
				retorno = false;
				cicloParcial = rs.getInt("ciclo");
			}
			rs.close();
			stmt.close();
			
			
			sqlSentence = new StringBuffer().append("Select * from acciones_passto where id_partido = ")
					.append(MainModel.getIdPartido()).append(" and ciclo > ").append(ciclo).append(" and ciclo < ")
					.append(cicloParcial).append(" order by ciclo").toString();
			
			stmt = connection.createStatement();
			rs = stmt.executeQuery(sqlSentence);
			if (rs.next()) 
			{
				retorno= (rs.getInt("nro_agente") == nro_agente);
			
				cicloParcial = rs.getInt("ciclo");
			}
			rs.close();
			stmt.close();
			
			sqlSentence = new StringBuffer().append("Select * from acciones_score where id_partido = ")
					.append(MainModel.getIdPartido()).append(" and ciclo > ").append(ciclo).append(" and ciclo < ")
					.append(cicloParcial).append(" order by ciclo").toString();
			
			stmt = connection.createStatement();
			rs = stmt.executeQuery(sqlSentence);
			if (rs.next()) 
			{
				retorno= (rs.getInt("nro_agente") == nro_agente);
				cicloParcial = rs.getInt("ciclo");
				
			}
			rs.close();
			stmt.close();
			
		}
		catch (SQLException e)
		{
			try{connection.rollback();}catch(Exception rb){}
		}
		
		return retorno;
		
	}
	
}
