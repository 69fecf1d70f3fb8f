package uy.edu.solleren.forrest.forrestloganalyser.app;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;

import uy.edu.solleren.forrest.forrestloganalyser.exceptions.ProcesarLogsException;
import uy.edu.solleren.forrest.forrestloganalyser.model.MainModel;

/**
 * Clase que procesa una linea de acción
 */
public class ProcesadorAcciones {

	private String linea;

	public ProcesadorAcciones(String linea) {
		this.linea = linea;
	}

	/**
	 * Método que realiza el procesamiento
	 * @throws ProcesarLogsException
	 */
	public void procesar() throws ProcesarLogsException {
		String sqlSentence= "";
		// The connection is shared through MainModel; each insert commits on its own, so rows
		// already written by earlier lines stay when a later line fails.
		Connection connection = MainModel.getDataBase().getConnection();
		try {
			// Fields are colon-separated and read strictly in order; the fields read after the
			// action name depend on which action it is, so a new action type needs its own read
			// sequence.
			StringTokenizer st = new StringTokenizer(this.linea, ":");
			//El primer elemento es el ciclo
			int ciclo = Integer.parseInt(st.nextToken().trim());
			//El segundo elemento es TLog
			String marca = st.nextToken();
			//El tercer elemento es el tipo de registro, solo se procesan los de ACCION
			marca = st.nextToken().trim();
			// Any record type other than ACCION leaves this method without writing anything.
			if(marca.equalsIgnoreCase("ACCION")) {
				//Luego viene una marca y el indicador de si el agente ejecutó la acción (1) o solo intentó ejecutarla
				marca = st.nextToken().trim();
				// Only the exact text "1" (after trimming) counts as executed; "0", "true" or any
				// other value is stored as false.
				boolean agenteEjecuta = st.nextToken().trim().equalsIgnoreCase("1");
				//Luego una marca y el agente que realizó la acción, le resto 60 para obtener el nro de agente
				marca = st.nextToken().trim();
				// Agent numbers arrive offset by 60, so a raw 63 is stored as agent 3.
				int nroAgente = Integer.parseInt(st.nextToken().trim()) - 60;
				//Ahora ya solo queda ver el tipo de acción realizada para ver que atributos son requeridos para la inserción
				marca = st.nextToken().trim();
				String accion = st.nextToken().trim();
				if(accion.equalsIgnoreCase("INTERCEPT")) {
					try {
						//Para el intercept solo tendremos los datos siguientes, ya lo asocié con el agente de la acción
						sqlSentence = new StringBuffer().append("insert into acciones_intercept(id_partido,ciclo,nro_agente,ejecuto) values (").append(MainModel.getIdPartido()).append(",").append(ciclo)
						             	.append(",").append(nroAgente).append(",").append(agenteEjecuta).append(");").toString();
						// The statement is built by concatenation, so the logged text is exactly
						// what the database receives.
						MainModel.getLogger().logDebug(new StringBuffer().append("ProcesadorAcciones::procesar - Voy a ejecutar la sentencia: ").append(sqlSentence).toString());
						Statement stmt = connection.createStatement();
						stmt.executeUpdate(sqlSentence);
						stmt.close();
						connection.commit();
					} catch (SQLException e) {
						try{
							// A failing rollback is ignored so that the thrown exception still
							// reports the original statement.
							connection.rollback();
						}
						catch(Exception ep){
							//no hago nada
						}
						// This exception is caught by the outer handler at the end of the method,
						// so the caller never sees it; only an error log entry remains.
						throw new ProcesarLogsException(new StringBuffer().append("ProcesadorAcciones::procesar - Error al ejecutar la consulta: ").append(sqlSentence).toString());
					}
				}
				else if(accion.equalsIgnoreCase("PASSTO")) {
					try {
						//Para el passto tendremos los siguientes datos, ya lo asocié con el agente de la acción
						marca = st.nextToken();
						// The receiving agent carries the same offset of 60 as the acting agent.
						int agenteReceptor = Integer.parseInt(st.nextToken().trim()) - 60;
						marca = st.nextToken();
						int dirPase = Integer.parseInt(st.nextToken().trim());
						marca = st.nextToken();
						int tipoPase = Integer.parseInt(st.nextToken().trim());
						// The boolean is appended as the text true or false, so the ejecuto column
						// must accept those literals.
						sqlSentence = new StringBuffer().append("insert into acciones_passto(id_partido,ciclo,nro_agente,nro_agente_receptor,direccion,tipo,ejecuto) values (").append(MainModel.getIdPartido())
						             	.append(",").append(ciclo).append(",").append(nroAgente).append(",").append(agenteReceptor).append(",").append(dirPase)
								.append(",").append(tipoPase).append(",").append(agenteEjecuta).append(");").toString();
						MainModel.getLogger().logDebug(new StringBuffer().append("ProcesadorAcciones::procesar - Voy a ejecutar la sentencia: ").append(sqlSentence).toString());
						Statement stmt = connection.createStatement();
						stmt.executeUpdate(sqlSentence);
						stmt.close();
						connection.commit();
					} catch (SQLException e) {
						try{
							connection.rollback();
						}
						catch(Exception ep){
							//no hago nada
						}
						throw new ProcesarLogsException(new StringBuffer().append("ProcesadorAcciones::procesar - Error al ejecutar la consulta: ").append(sqlSentence).toString());
					}
				}
				else if(accion.equalsIgnoreCase("DRIBBLE")) {
					try {
						//Para el dribble tendremos los siguientes datos, ya lo asocié con el agente de la acción
						marca = st.nextToken();
						int dirPase = Integer.parseInt(st.nextToken().trim());
						marca = st.nextToken();
						int tipoPase = Integer.parseInt(st.nextToken().trim());
						// The column order here differs from the other action tables (direccion
						// and tipo come before nro_agente); values must follow this list.
						sqlSentence = new StringBuffer().append("insert into acciones_dribble(id_partido,ciclo,direccion,tipo,nro_agente,ejecuto) values (").append(MainModel.getIdPartido())
						             	.append(",").append(ciclo).append(",").append(dirPase).append(",").append(tipoPase).append(",").append(nroAgente).append(",")
								.append(agenteEjecuta).append(");").toString();
						MainModel.getLogger().logDebug(new StringBuffer().append("ProcesadorAcciones::procesar - Voy a ejecutar la sentencia: ").append(sqlSentence).toString());
						Statement stmt = connection.createStatement();
						stmt.executeUpdate(sqlSentence);
						stmt.close();
						connection.commit();
					} catch (SQLException e) {
						try{
							connection.rollback();
						}
						catch(Exception ep){
							//no hago nada
						}
						throw new ProcesarLogsException(new StringBuffer().append("ProcesadorAcciones::procesar - Error al ejecutar la consulta: ").append(sqlSentence).toString());
					}
				}
				else if(accion.equalsIgnoreCase("CLEARBALL")) {
					try {
						//Para el clearball tendremos los siguientes datos, ya lo asocié con el agente de la acción
						marca = st.nextToken();
						int tipoPase = Integer.parseInt(st.nextToken().trim());
						sqlSentence = new StringBuffer().append("insert into acciones_clearball(id_partido,ciclo,nro_agente,tipo,ejecuto) values (").append(MainModel.getIdPartido())
						             	.append(",").append(ciclo).append(",").append(nroAgente).append(",").append(tipoPase).append(",").append(agenteEjecuta).append(");").toString();
						MainModel.getLogger().logDebug(new StringBuffer().append("ProcesadorAcciones::procesar - Voy a ejecutar la sentencia: ").append(sqlSentence).toString());
						Statement stmt = connection.createStatement();
						stmt.executeUpdate(sqlSentence);
						stmt.close();
						connection.commit();
					} catch (SQLException e) {
						try{
							connection.rollback();
						}
						catch(Exception ep){
							//no hago nada
						}
						throw new ProcesarLogsException(new StringBuffer().append("ProcesadorAcciones::procesar - Error al ejecutar la consulta: ").append(sqlSentence).toString());
					}
				}
				else if(accion.equalsIgnoreCase("MOVETO")) {
					try {
						//Para el moveto tendremos los siguientes datos, ya lo asocié con el agente de la acción
						marca = st.nextToken();
						int dirPase = Integer.parseInt(st.nextToken().trim());
						sqlSentence = new StringBuffer().append("insert into acciones_moveto(id_partido,ciclo,nro_agente,direccion,ejecuto) values (").append(MainModel.getIdPartido())
						             	.append(",").append(ciclo).append(",").append(nroAgente).append(",").append(dirPase).append(",").append(agenteEjecuta).append(");").toString();
						MainModel.getLogger().logDebug(new StringBuffer().append("ProcesadorAcciones::procesar - Voy a ejecutar la sentencia: ").append(sqlSentence).toString());
						Statement stmt = connection.createStatement();
						stmt.executeUpdate(sqlSentence);
						stmt.close();
						connection.commit();
					} catch (SQLException e) {
						try{
							connection.rollback();
						}
						catch(Exception ep){
							//no hago nada
						}
						throw new ProcesarLogsException(new StringBuffer().append("ProcesadorAcciones::procesar - Error al ejecutar la consulta: ").append(sqlSentence).toString());
					}
				}
				else if(accion.equalsIgnoreCase("MOVEPOSEST")) {
					try {
						//Para el moveposest tendremos los siguientes datos, ya lo asocié con el agente de la acción
						marca = st.nextToken();
						// The receiving agent is parsed, which checks the field is numeric, but it
						// is not stored in the table.
						int agenteReceptor = Integer.parseInt(st.nextToken().trim()) - 60;
						marca = st.nextToken();
						// This overwrites the executed flag read from the header with the flag
						// carried in the MOVEPOSEST fields.
						agenteEjecuta = st.nextToken().trim().equalsIgnoreCase("1");
						sqlSentence = new StringBuffer().append("insert into acciones_moveposest(id_partido,ciclo,nro_agente,ejecuto) values (").append(MainModel.getIdPartido())
						             	.append(",").append(ciclo).append(",").append(nroAgente).append(",").append(agenteEjecuta).append(");").toString();
						MainModel.getLogger().logDebug(new StringBuffer().append("ProcesadorAcciones::procesar - Voy a ejecutar la sentencia: ").append(sqlSentence).toString());
						Statement stmt = connection.createStatement();
						stmt.executeUpdate(sqlSentence);
						stmt.close();
						connection.commit();
					} catch (SQLException e) {
						try{
							connection.rollback();
						}
						catch(Exception ep){
							//no hago nada
						}
						throw new ProcesarLogsException(new StringBuffer().append("ProcesadorAcciones::procesar - Error al ejecutar la consulta: ").append(sqlSentence).toString());
					}
				}
				else if(accion.equalsIgnoreCase("SCORE")) {
					try {
						//Para el score tendremos los siguientes datos, ya lo asocié con el agente de la acción
						marca = st.nextToken();
						// Float.parseFloat accepts values such as 12.5 or -3; the float is printed
						// straight into the SQL text.
						float angScore = Float.parseFloat(st.nextToken().trim());
						sqlSentence = new StringBuffer().append("insert into acciones_score(id_partido,ciclo,nro_agente,angulo,ejecuto) values (").append(MainModel.getIdPartido())
						             	.append(",").append(ciclo).append(",").append(nroAgente).append(",").append(angScore).append(",").append(agenteEjecuta).append(");").toString();
						MainModel.getLogger().logDebug(new StringBuffer().append("ProcesadorAcciones::procesar - Voy a ejecutar la sentencia: ").append(sqlSentence).toString());
						Statement stmt = connection.createStatement();
						stmt.executeUpdate(sqlSentence);
						stmt.close();
						connection.commit();
					} catch (SQLException e) {
						try{
							connection.rollback();
						}
						catch(Exception ep){
							//no hago nada
						}
						throw new ProcesarLogsException(new StringBuffer().append("ProcesadorAcciones::procesar - Error al ejecutar la consulta: ").append(sqlSentence).toString());
					}
				}
			}
		}
		catch(Exception e) {
			// Any failure, including a line with too few fields (NoSuchElementException) or a
			// non-numeric field, is only logged; the line is skipped and processing continues with
			// the next one.
			MainModel.getLogger().logError(new StringBuffer().append("ProcesadorAcciones::procesar - Se produjo un error al procesar la linea: ").append(this.linea).toString());
		}
	}
}
