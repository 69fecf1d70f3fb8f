package uy.edu.solleren.forrest.forrestloganalyser.app;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import uy.edu.solleren.forrest.forrestloganalyser.exceptions.DataBaseConnectionException;
import uy.edu.solleren.forrest.forrestloganalyser.exceptions.ProcesarIndicadoresException;
import uy.edu.solleren.forrest.forrestloganalyser.model.MainModel;

/**
 * Clase que procesa el archivo de indicadores
 */
public class ProcesadorIndicadores {

	private String nombreArchivo;

	public ProcesadorIndicadores(String nomArch) {
		this.nombreArchivo = nomArch;
	}

	/**
	 * Método que realiza el procesamiento
	 * @throws DataBaseConnectionException
	 * @throws ProcesarIndicadoresException
	 */
	public void procesar() throws DataBaseConnectionException, ProcesarIndicadoresException {
		String linea = "";
		String nombreVar = "";
		String sqlSentence= "";
		String valor = "";
		String modificador = "";
		// The list of wanted variables is read from the configuration before the connection is
		// taken, so a missing kpis.cfg stops the run before any row is inserted.
		List varACargar = getVariablesACargar();
		Connection connection = MainModel.getDataBase().getConnection();
		try {
			BufferedReader r = new BufferedReader(new FileReader(this.nombreArchivo));
			try {
				int cant = 0;
				while ((linea = r.readLine()) != null) {
					// The line counter also becomes the row identifier, so identifiers match line
					// numbers in the file, with gaps wherever a line is skipped.
					cant++;
					MainModel.getLogger().logInfo(new StringBuffer().append("ProcesadorLogs::procesar - Procesando registro ").append(cant).toString());
					//Separo la linea de indicadores, la primer palabra me indica el nombre de la variable
					StringTokenizer st = new StringTokenizer(linea, " ");
					//Una linea en blanco no tiene variable, la salteo
					if(!st.hasMoreTokens())
						continue;
					nombreVar = st.nextToken();
					//El proceso no procesa todas las variables sino que solo las que se encuentren en el archivo kpis.cfg
					if(varACargar.contains(nombreVar)) {
						// Names starting with "Pl" or "T" (case-insensitive) are treated as having
						// a modifier field before the value. A one-character name makes
						// substring(0, 2) throw StringIndexOutOfBoundsException.
						if(nombreVar.substring(0, 2).equalsIgnoreCase("Pl") || nombreVar.substring(0, 1).equalsIgnoreCase("T")) {
							//Entramos en la lista de variables con modificador, por lo cual ahora buscaremos ese atributo
							try {
								modificador = st.nextToken();
								valor = st.nextToken();
								// Only the counter and the match id are concatenated into the SQL;
								// the text taken from the file is bound as parameters.
								sqlSentence = new StringBuffer().append("insert into indicadores(identificador,id_partido,nombre_var,modificador,valor) values (").append(cant).append(",")
												.append(MainModel.getIdPartido()).append(",?,?,?);").toString();
								MainModel.getLogger().logDebug(new StringBuffer().append("ProcesadorIndicadores::procesar - Voy a ejecutar la sentencia: ").append(sqlSentence).toString());
								PreparedStatement stmt = connection.prepareStatement(sqlSentence);
								stmt.setString(1, nombreVar);
								stmt.setString(2, modificador);
								stmt.setString(3, valor);
								stmt.executeUpdate();
								stmt.close();
								// Each row commits on its own, so rows inserted before a failure
								// stay in the table.
								connection.commit();
							} catch (SQLException e) {
								try{
									connection.rollback();
								}
								catch(Exception ep){
									//no hago nada
								}
								throw new ProcesarIndicadoresException(new StringBuffer().append("ProcesadorIndicadores::procesar - Error al ejecutar la consulta: ").append(sqlSentence).toString());
							} catch (NoSuchElementException e) {
								//A la linea le faltan datos: la registro y sigo con la proxima
								MainModel.getLogger().logError(new StringBuffer().append("ProcesadorIndicadores::procesar - Se produjo un error al procesar la linea: ").append(linea).toString());
							}
						}
						else {
							//Es una variable sin modificador, su valor viene a continuación del nombre de variable
							try {
								// Only the first token after the name is stored; any further
								// tokens on the line are ignored.
								valor = st.nextToken();
								sqlSentence = new StringBuffer().append("insert into indicadores(identificador,id_partido,nombre_var,valor) values (").append(cant).append(",")
												.append(MainModel.getIdPartido()).append(",?,?);").toString();
								MainModel.getLogger().logDebug(new StringBuffer().append("ProcesadorIndicadores::procesar - Voy a ejecutar la sentencia: ").append(sqlSentence).toString());
								PreparedStatement stmt = connection.prepareStatement(sqlSentence);
								stmt.setString(1, nombreVar);
								stmt.setString(2, valor);
								stmt.executeUpdate();
								stmt.close();
								connection.commit();
							} catch (SQLException e) {
								try{
									connection.rollback();
								}
								catch(Exception ep){
									//no hago nada
								}
								throw new ProcesarIndicadoresException(new StringBuffer().append("ProcesadorIndicadores::procesar - Error al ejecutar la consulta: ").append(sqlSentence).toString());
							} catch (NoSuchElementException e) {
								//A la linea le faltan datos: la registro y sigo con la proxima
								MainModel.getLogger().logError(new StringBuffer().append("ProcesadorIndicadores::procesar - Se produjo un error al procesar la linea: ").append(linea).toString());
							}
						}
					}
				}
				r.close();
			} catch (IOException ei) {
				throw new ProcesarIndicadoresException(new StringBuffer().append("ProcesadorIndicadores::procesar - Error al procesar el log, error: ").append(ei.getMessage()).toString());
			}
		} catch (FileNotFoundException ef) {
			throw new ProcesarIndicadoresException(new StringBuffer().append("ProcesadorIndicadores::procesar - No se ha encontrado el archivo ").append(this.nombreArchivo).toString());
		}
	}

	/**
	 * Permite obtener las variables a cargar
	 * @return Lista con los nombres de los KPI a procesar
	 */
	private List getVariablesACargar() throws ProcesarIndicadoresException {
		// Each whole line counts as one entry, with no trimming, so trailing spaces or blank lines
		// in kpis.cfg will not match any variable name.
		List variables = new ArrayList();
		String linea = "";
		try {
			// The path is relative to the working directory, not to the indicators file.
			BufferedReader r = new BufferedReader(new FileReader("cfg/kpis.cfg"));
			while ((linea = r.readLine()) != null) {
				variables.add(linea);
			}
			r.close();
			return variables;
		} catch (FileNotFoundException e) {
			throw new ProcesarIndicadoresException(new StringBuffer().append("ProcesadorIndicadores::procesar - Error al procesar el log, error: ").append(e.getMessage()).toString());
		} catch (IOException e) {
			throw new ProcesarIndicadoresException(new StringBuffer().append("ProcesadorIndicadores::procesar - Error al procesar el log, error: ").append(e.getMessage()).toString());
		}
	}
}
