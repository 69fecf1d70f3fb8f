/*
 * Runs one match load from the command line. It builds the shared MainModel context from the file
 * in args[0], stores the match in partidos, hands each .log and .kpi file of the directory in
 * args[1] to its processor, and finally fills the cube tables through CargarCubos. MainModel holds
 * the match id, team names, logger and database connection that every later step reads, so
 * createInitialContext and the setters must run before anything else. args[2] and args[3] become
 * the locatario and visitante values stored with the match.
 */
package uy.edu.solleren.forrest.forrestloganalyser;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.StringTokenizer;

import uy.edu.solleren.forrest.forrestloganalyser.app.CargarCubos;
import uy.edu.solleren.forrest.forrestloganalyser.app.ProcesadorIndicadores;
import uy.edu.solleren.forrest.forrestloganalyser.app.ProcesadorLogs;
import uy.edu.solleren.forrest.forrestloganalyser.exceptions.DataBaseConnectionException;
import uy.edu.solleren.forrest.forrestloganalyser.exceptions.MainModelCreateContextException;
import uy.edu.solleren.forrest.forrestloganalyser.exceptions.ProcesarIndicadoresException;
import uy.edu.solleren.forrest.forrestloganalyser.exceptions.ProcesarLogsException;
import uy.edu.solleren.forrest.forrestloganalyser.model.MainModel;

public class Main 
{
	public static void main( String[] args )
	{
		String sqlSentence = "";
		
		try
		{
			// Four positional arguments are required; with fewer, the array access throws before
			// any context exists, and none of the catch blocks below handles that exception.
			String nombreArchivoContexto = args[0];
			String nombreArchivoLog = args[1];
			String locatario= args[2];
			String  visitante= args[3];
			
			// Must come first: getDataBase and getLogger, used from here on, read the context this
			// call creates.
			MainModel.createInitialContext(nombreArchivoContexto);
			
			// setIdPartido takes no argument; the id it sets is written into partidos and later
			// read back by CargarCubos to select this match's rows.
			MainModel.setIdPartido();
			MainModel.setLocatario(locatario);
			MainModel.setVisitante(visitante);
			MainModel.setCantFinPartido(0);
			
			// Grabar tupla en partidos
			Connection connection = MainModel.getDataBase().getConnection();

			try 
			{
				// The match id is concatenated into the text while the two team names are bound as
				// parameters; fecha is filled by the database's current_date.
				sqlSentence = new StringBuffer().append("insert into partidos(id_partido,fecha,locatario,visitante) values (")
						.append(MainModel.getIdPartido())
						.append(",current_date,?,?);").toString();
					
				MainModel.getLogger().logDebug(new StringBuffer().append("ProcesadorPartido::procesar - Voy a ejecutar la sentencia: ")
						.append(sqlSentence).toString());
					
				PreparedStatement stmt = connection.prepareStatement(sqlSentence);
				stmt.setString(1, MainModel.getLocatario());
				stmt.setString(2, MainModel.getVisitante());
				stmt.executeUpdate();
				stmt.close();
			
				// Committing here keeps the match row stored even if a later step rolls back its
				// own work.
				connection.commit();
			}
			catch (SQLException e)
			{
			 // A failed insert is rolled back and the run stops, so no file is loaded for a match
			 // without its partidos row.
			 try{connection.rollback();}catch(Exception rb){}
			 MainModel.getLogger().logError(new StringBuffer().append("Main::main - Error al grabar el partido - ")
					.append(e.getMessage()).toString());
			 return;
			}
			
			File archivo;
			String[] dir;
			archivo = new File(nombreArchivoLog);
			// list() returns bare names, so each one is re-joined with the directory path below;
			// it returns null when the path is not a directory, and it gives no fixed order, so
			// files are processed in whatever order it returns.
			dir = archivo.list(); 
			
			for (int i = 0; i < dir.length; i++) 
			{
		
				// Only the token after the first dot counts as the extension: "a.log" and
				// "a.log.old" both go to ProcesadorLogs, and a name with no dot is skipped.
				// StringTokenizer skips a leading dot, so ".log" yields only "log" and is skipped
				// too. Other extensions are ignored, and matching ignores case.
				StringTokenizer tokenizer = new StringTokenizer(dir[i], ".");
				tokenizer.nextToken();
				if (tokenizer.hasMoreTokens()) 
				{
					String ext = tokenizer.nextToken();
					if (ext.equalsIgnoreCase("log"))
					{
						MainModel.getLogger().logInfo(new StringBuffer().append("Main::main - Comienza el Proceso del Archivo ")
								.append(nombreArchivoLog).append("/").append(dir[i]).toString());
						
						ProcesadorLogs pl = new ProcesadorLogs(new StringBuffer().append(nombreArchivoLog).append("/")
								.append(dir[i]).toString());
						pl.procesar();
					}
					else if (ext.equalsIgnoreCase("kpi"))
					{
						MainModel.getLogger().logInfo(new StringBuffer().append("Main::main - Comienza el Proceso del Archivo ")
								.append(nombreArchivoLog).append("/").append(dir[i]).toString());

						ProcesadorIndicadores pi = new ProcesadorIndicadores(new StringBuffer().append(nombreArchivoLog).append("/")
								.append(dir[i]).toString());
						pi.procesar();
					}
				}
			}
			// The cube load starts only after the loop has gone through every listed file, because
			// CargarCubos reads this match's rows back from the database.
			MainModel.getLogger().logInfo(new StringBuffer().append("Main::main - Comienza la Carga del Cubo").toString());
			CargarCubos cc = new CargarCubos();
			cc.procesar();
			MainModel.getLogger().logInfo(new StringBuffer().append("Main::main - Finalizo la carga correctamente").toString());
		}
		catch(ProcesarLogsException plE)
		{
			// A processor failure ends the run here, so files after the failing one and the cube
			// load are not processed.
			MainModel.getLogger().logError(new StringBuffer().append("Main::main - Error al procesar el log - ")
					.append(plE.getMessage()).toString());
		}
		catch(ProcesarIndicadoresException piE)
		{
			MainModel.getLogger().logError(new StringBuffer().append("Main::main - Error al procesar el log - ")
					.append(piE.getMessage()).toString());
		}		
		catch (DataBaseConnectionException dbcE) 
		{
			// Connection and context failures are printed to standard output instead of going
			// through MainModel's logger.
			System.out.println(new StringBuffer().append("Main::main - Error al conectarse a la bd - ")
					.append(dbcE.getMessage()).toString());
		}
		catch (MainModelCreateContextException mmccE) 
		{
			System.out.println(new StringBuffer().append("Main::main - Error al cargar el contexto - ")
					.append(mmccE.getMessage()).toString());
		}
	}
}
