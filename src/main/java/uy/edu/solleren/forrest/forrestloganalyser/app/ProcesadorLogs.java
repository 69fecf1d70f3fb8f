package uy.edu.solleren.forrest.forrestloganalyser.app;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;

import uy.edu.solleren.forrest.forrestloganalyser.exceptions.DataBaseConnectionException;
import uy.edu.solleren.forrest.forrestloganalyser.exceptions.ProcesarLogsException;
import uy.edu.solleren.forrest.forrestloganalyser.model.MainModel;

/**
 * Clase encargada de procesar los TLogs
 */

public class ProcesadorLogs {

	private String nombreArchivo;

	public ProcesadorLogs(String nomArch) {
		this.nombreArchivo = nomArch;
	}

	/**
	 * Obtiene el archivo, registro por registro, y lo procesa
	 * @throws DataBaseConnectionException
	 * @throws ProcesarLogsException
	 */
	public void procesar() throws DataBaseConnectionException, ProcesarLogsException {
		String linea = "";
		String marca = "";
		// Goals are counted but never written or returned.
		int golesLocatario = 0;
		int golesVisitante = 0;
		Connection connection = MainModel.getDataBase().getConnection();
		try {
			BufferedReader r = new BufferedReader(new FileReader(this.nombreArchivo));
			try {
				int cant = 0;
				while ((linea = r.readLine()) != null) {
					cant++;
					MainModel.getLogger().logInfo(new StringBuffer().append("ProcesadorLogs::procesar - Procesando registro ").append(cant).toString());
					MainModel.getLogger().logDebug(new StringBuffer().append("ProcesadorLogs::procesar - Linea ").append(linea).toString());
					//Separo la linea de TLog
					StringTokenizer st = new StringTokenizer(linea, ":");
					//Una linea con menos de dos marcas (por ejemplo en blanco) no es un TLog, la salteo
					if(st.countTokens() < 2)
						continue;
					//Primer marca, la ignoro: es el ciclo, y en este momento no nos interesa
					marca = st.nextToken();
					//Segunda marca: si es TLog entramos en procesar, sino sigo con el proximo registro
					marca = st.nextToken();
					if(marca.trim().equalsIgnoreCase("TLog")) {
						//Obtengo el tipo de registro: acción, gol o registro de partido
						marca = st.nextToken();
						if(marca.trim().equalsIgnoreCase("ACCION")) {
							// The full line is passed on, because ProcesadorAcciones reads the
							// fields again from the start.
							ProcesadorAcciones pa = new ProcesadorAcciones(linea);
							pa.procesar();
						}
						else if(marca.trim().equalsIgnoreCase("GOL")) {
							marca = st.nextToken();
							// The second field after GOL decides the side: "OTRO" (case-sensitive,
							// after trimming) counts for the visitor, any other value for the home
							// team.
							marca = st.nextToken();
							if(marca.trim().equals("OTRO"))
								golesVisitante++;
							else
								golesLocatario++;
						}
						else {
							// Every TLog type other than ACCION and GOL goes to ProcesadorPartido,
							// including unknown types.
							ProcesadorPartido pp = new ProcesadorPartido(linea);
							pp.procesar();
						}
					}
				}
				r.close();
				//Por último agregamos a Base de Datos si el partido finalizó bien o no (según la cantidad de fin de partido sea 10)
				try {
					String sqlSentence= "";
					// The match counts as finished correctly only when exactly 10 end-of-match
					// records were counted; both fewer and more mark it 'f'.
					if (MainModel.getCantFinPartido() != 10) {
						sqlSentence = new StringBuffer().append("update partidos set finalizado_ok = 'f' where id_partido=").append(MainModel.getIdPartido()).toString();
					}
					else {
						sqlSentence = new StringBuffer().append("update partidos set finalizado_ok = 't' where id_partido=").append(MainModel.getIdPartido()).toString();
					}
					MainModel.getLogger().logDebug(new StringBuffer().append("ProcesadorLogs::procesar - Voy a ejecutar la sentencia: ").append(sqlSentence).toString());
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
					throw new ProcesarLogsException(new StringBuffer().append("ProcesadorLogs::procesar - Error al actualizar el estado del partido: ").append(e.getMessage()).toString());
				}
			} catch (IOException ei) {
				throw new ProcesarLogsException(new StringBuffer().append("ProcesadorLogs::procesar - Error al procesar el log, error: ").append(ei.getMessage()).toString());
			}
		} catch (FileNotFoundException ef) {
			throw new ProcesarLogsException(new StringBuffer().append("ProcesadorLogs::procesar - No se ha encontrado el archivo ").append(this.nombreArchivo).toString());
		}
	}
}
