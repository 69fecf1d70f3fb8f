/*
 * Parses one colon-separated log line and writes the match event it describes through the shared
 * connection from MainModel. The first field is the cycle number and the third names the event.
 * INICIO_PARTIDO inserts the match row, FIN_PARTIDO stores the score and counts the end,
 * POS_PELOTA stores a ball position, and KICKABLE stores a team and agent number. Every statement
 * uses MainModel's current match id, so setIdPartido and the team names must be set before lines
 * are processed. Each event is committed on its own, and any failure is logged instead of leaving
 * the method.
 */
package uy.edu.solleren.forrest.forrestloganalyser.app;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;

import uy.edu.solleren.forrest.forrestloganalyser.exceptions.ProcesarLogsException;
import uy.edu.solleren.forrest.forrestloganalyser.model.MainModel;

public class ProcesadorPartido
{
	/**
	 * Raw log line; fields are split on ':' and trimmed before use.
	 */
	private String linea;
	
	public ProcesadorPartido(String linea)
	{
		this.linea = linea;
	}
	
	public void procesar() throws ProcesarLogsException
	{
		Statement stmt;
		PreparedStatement pstmt;
		String sqlSentence = "";
		// The connection has auto-commit off, so each branch commits its own statement and rolls
		// back when it fails.
		Connection connection = MainModel.getDataBase().getConnection();
		
		try
		{
			// Splitting only on ':' means "120 : s : POS_PELOTA : px : 1.5 : py : -3.0" yields
			// cycle 120, event POS_PELOTA and coordinates 1.5 and -3.0 once spaces are trimmed.
			StringTokenizer st = new StringTokenizer(linea,":");
			String token;
			int ciclo;
			token = st.nextToken().trim();
			ciclo = Integer.parseInt(token);
		
			// The second field is read only to skip it.
			token = st.nextToken();
			token = st.nextToken().trim();
			
			// Event names are compared ignoring case; a name matching none of the four branches
			// causes no write and no log entry.
			if (token.equalsIgnoreCase("INICIO_PARTIDO"))
			{
				// The four fields after INICIO_PARTIDO are consumed but unused, since the team
				// names come from MainModel; a line with fewer fields still fails here before the
				// insert.
				token = st.nextToken().trim();
				st.nextToken();
				token = st.nextToken().trim();
				st.nextToken();
				
				try
				{
					// fecha is filled by the database's current_date, and only the team names are
					// bound as parameters.
					sqlSentence = new StringBuffer("insert into partidos(id_partido,fecha,locatario,visitante) values (")
								.append(MainModel.getIdPartido())
								.append(",current_date,?,?);").toString();
					MainModel.getLogger().logDebug(new StringBuffer( "ProcesadorPartido::procesar - Voy a ejecutar la sentencia: " )
						                 						  .append(sqlSentence).toString());
					pstmt = connection.prepareStatement(sqlSentence);
					pstmt.setString(1, MainModel.getLocatario());
					pstmt.setString(2, MainModel.getVisitante());
					pstmt.executeUpdate();
					pstmt.close();
					connection.commit();
				}
				catch (SQLException e)
				{
					// In this branch a failed insert is only rolled back, so procesar returns
					// without logging the line.
					try
					{
						connection.rollback();
					}
					catch (Exception e1)
					{
					}
				}
			}
			else if (token.equalsIgnoreCase("FIN_PARTIDO"))
			{
				// The counter rises before the scores are parsed, so a FIN_PARTIDO line whose
				// score fields are bad or missing is still counted.
				MainModel.setCantFinPartido(MainModel.getCantFinPartido() + 1);
				
				token = st.nextToken().trim();
				// Fields after FIN_PARTIDO alternate label and value: the first value goes to
				// goles_locatario and the second to goles_visitante, so values 3 and 1 give
				// goles_locatario=3, goles_visitante=1.
				int golesEquipoDer = Integer.parseInt(st.nextToken().trim());
				
				token = st.nextToken().trim();
				int golesEquipoIzq = Integer.parseInt(st.nextToken().trim());
				
				try
				{
					// The scores are already parsed ints, so they are appended straight into the
					// SQL; only the row of the current match id is updated.
					sqlSentence = new StringBuffer("update partidos set ")
					.append("goles_locatario=" )
					.append(golesEquipoDer)
					.append(", ")
					.append("goles_visitante=" )
					.append(golesEquipoIzq)
					.append(" where id_partido=")
					.append(MainModel.getIdPartido()).toString();
					
					MainModel.getLogger().logDebug(new StringBuffer( "ProcesadorPartido::procesar - Voy a ejecutar la sentencia: " )
						                 						  .append(sqlSentence).toString());
					stmt = connection.createStatement();
					stmt.executeUpdate(sqlSentence);
					stmt.close();
					connection.commit();
				}
				catch (SQLException e)
				{
					try
					{
						connection.rollback();
					}
					catch (Exception e1)
					{
					}
					throw new ProcesarLogsException(new StringBuffer("Procesadorpartido::procesar - Error al ejecutar la consulta: ")
												.append(sqlSentence)
												.toString()); 
				}
			}
			else if (token.equalsIgnoreCase("POS_PELOTA"))
			{
				token = st.nextToken().trim();
				// x and y are the second and fourth fields after POS_PELOTA; a non-numeric value
				// throws NumberFormatException before any SQL is built.
				float posX = Float.parseFloat(st.nextToken().trim());
				token = st.nextToken().trim();
				float posY = Float.parseFloat(st.nextToken().trim());
				
				try
				{
					// Each position row is keyed by match id and by the cycle taken from the
					// line's first field.
					sqlSentence = new StringBuffer("insert into posicion_pelota(id_partido,ciclo,x,y) values (")
											.append(MainModel.getIdPartido())
											.append(",")
											.append(ciclo)
											.append(",")
											.append(posX)
											.append(",")
											.append(posY)
											.append(");").toString();
					MainModel.getLogger().logDebug(new StringBuffer( "ProcesadorPartido::procesar - Voy a ejecutar la sentencia: " )
						                 						  .append(sqlSentence).toString());
					stmt = connection.createStatement();
					stmt.executeUpdate(sqlSentence);
					stmt.close();
					connection.commit();
				}
				catch (SQLException e)
				{
					try
					{
						connection.rollback();
					}
					catch (Exception e1)
					{
					}
					throw new ProcesarLogsException(new StringBuffer("Procesadorpartido::procesar - Error al ejecutar la consulta: ")
													.append(sqlSentence)
													.toString());
				}
			}
			else if (token.equalsIgnoreCase("KICKABLE"))
			{
				token = st.nextToken().trim();
				// The team name is text and is bound through a parameter, while the agent number
				// is parsed as an int and appended directly.
				String nombreEquipoDer = st.nextToken().trim();
				token = st.nextToken().trim();
				int nroAgente = Integer.parseInt(st.nextToken().trim());
  
				try
				{
					sqlSentence = new StringBuffer("insert into jugador_pelota(id_partido,ciclo,equipo,agente) values (")
												.append(MainModel.getIdPartido())
												.append(",")
												.append(ciclo)
												.append(",?,")
												.append(nroAgente)
												.append(");").toString();
					MainModel.getLogger().logDebug(new StringBuffer( "ProcesadorPartido::procesar - Voy a ejecutar la sentencia: " )
						                 						  .append(sqlSentence).toString());
					pstmt = connection.prepareStatement(sqlSentence);
					pstmt.setString(1, nombreEquipoDer);
					pstmt.executeUpdate();
					pstmt.close();
					connection.commit();
				}
				catch (SQLException e)
				{
					try
					{
						connection.rollback();
					}
					catch (Exception e1)
					{
					}
					throw new ProcesarLogsException(new StringBuffer("Procesadorpartido::procesar - Error al ejecutar la consulta: ")
													.append(sqlSentence)
													.toString());
				}
			}
		}
		catch (Exception e)
		{
			// Every exception from the branches ends here, including the ProcesarLogsException
			// thrown after a rollback and parse errors from missing or non-numeric fields: the
			// whole line is logged and procesar returns normally.
			MainModel.getLogger().logError(new StringBuffer("ProcesadorPartido::procesar - Se produjo un error al procesar la linea: ").append(linea) .toString());
		}	
	}
}
