/*
 * Keeps the program's shared state in static fields: the logger, the database wrapper, the current
 * match id, the team names and a count of match-end events. createInitialContext must run first,
 * because it reads an XML configuration and builds the logger and the DataBase. setIdPartido then
 * needs that database's connection to pick the next match id. ProcesadorPartido reads the id, team
 * names and connection for every line and updates the match-end count, so all lines share one
 * match until setIdPartido is called again.
 */
package uy.edu.solleren.forrest.forrestloganalyser.model;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import uy.edu.solleren.forrest.forrestloganalyser.exceptions.DataBaseConnectionException;
import uy.edu.solleren.forrest.forrestloganalyser.exceptions.MainModelCreateContextException;

public class MainModel extends Observable
{
	private static MyLogger 		myLogger;
	private static DataBase  		dataBase;
	/**
	 * Path of the XML configuration last passed to createInitialContext.
	 */
	private static String			fileConfig;
	private static int 				idPartido;
	private static String 			locatario;
	private static String 			visitante;
	/**
	 * Number of FIN_PARTIDO lines seen, raised by ProcesadorPartido.
	 */
	private static int				cantFinPartido;
	
	public static int getCantFinPartido()
	{
		return cantFinPartido;
	}

	public static void setCantFinPartido(int cantFinPartido)
	{
		MainModel.cantFinPartido = cantFinPartido;
	}

	public static  DataBase getDataBase()
    {
                return dataBase;
    }
	
	public static MyLogger getLogger()
	{
		return myLogger;
	}

	public static String getLocatario()
	{
		return locatario;
	}

	public static void setLocatario(String locatario)
	{
		MainModel.locatario = locatario;
	}

	public static String getVisitante()
	{
		return visitante;
	}

	public static void setVisitante(String visitante)
	{
		MainModel.visitante = visitante;
	}

	public static int getIdPartido()
	{
		return idPartido;
	}

	/**
	 * Sets the next match id to one more than the largest stored id; for example, a maximum of 7
	 * gives 8. A failing query is reported, so no stored id is reused.
	 */
	public static void setIdPartido() throws DataBaseConnectionException
	{
		Statement statement;
		ResultSet rs;
		Connection connection = MainModel.getDataBase().getConnection();
		
		try
		{
			statement = connection.createStatement();
	        rs = statement.executeQuery("select max(id_partido) from partidos");
	        // max over an empty table still returns one row holding NULL, which getInt reads as 0,
	        // so the first match gets id 1 through this branch.
	        if (rs.next())
	        {
	        	idPartido = rs.getInt(1) + 1;
	        }
	        else
	        {
	        	idPartido = 1;	
	        }
	        rs.close();
	        statement.close();
		}
		catch(Exception e)
		{
			throw new DataBaseConnectionException(new StringBuffer().append("MainModel::setIdPartido - Error al obtener el id del partido - ")
					.append(e.getMessage()).toString());
		}
	}



	public static void createInitialContext(String configFile) throws DataBaseConnectionException,
			 														   MainModelCreateContextException
	{
		fileConfig = configFile;
		// Me creo parte del Contexto
		SAXBuilder builder = new SAXBuilder();
        try
        {
            // Abro el Archivo de Configuracion
            Document doc = builder.build(new File(fileConfig));
            // Only children of the mainModel element under the root are read; if that element is
            // absent, the NullPointerException is reported as a parse error.
            Element rootElement = doc.getRootElement().getChild("mainModel");
            // Recorro sus hijos
            List childElemts = rootElement.getChildren();
            Iterator childElementsIterator = childElemts.iterator();
            
            // Children are handled in document order and unknown names are skipped; a repeated
            // dataBase element builds a new DataBase that replaces the earlier one.
            while (childElementsIterator.hasNext())
            {
            	Element childElement = (Element) childElementsIterator.next();

            	if ("archLogger".equals(childElement.getName()))
                {
            		myLogger = new MyLogger();
            		// The text is appended to the working directory with no separator added, so a
            		// working directory of /opt/app and the text /conf/log.xml give
            		// /opt/app/conf/log.xml.
            		myLogger.setLogConfigFileName(new StringBuffer().append(System.getProperty("user.dir")).append(childElement.getText()).toString());
            		myLogger.openLogger();
                }
            	else if ("dataBase".equals(childElement.getName()))
                {
            		// Each of url, driver, user and password must be present; a missing one throws
            		// NullPointerException, which is reported as a parse error.
            		String url =  childElement.getChild("url").getText();
                    String driver =   childElement.getChild("driver").getText();
                    String user =  childElement.getChild("user").getText();
                    String password = childElement.getChild("password").getText();
            		
            		// Building the DataBase connects immediately, so a bad url or driver fails
            		// here with DataBaseConnectionException.
            		dataBase = new DataBase(url,driver,user,password);
                }
            }
        }
        catch (DataBaseConnectionException e)
        {
                 // Passed on unwrapped so callers can tell a database failure from a configuration
                 // parse failure.
                 throw e;
        }
        catch (Exception  e)
        {
                throw new MainModelCreateContextException(
                                 new StringBuffer("MainModel::createInitialContext - Error al parsear el XML: ")
                                         .append(e.getMessage())
                                         .toString());
        }
    }
}
