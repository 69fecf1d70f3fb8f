package uy.edu.solleren.forrest.forrestloganalyser.model;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Logger de la aplicacion: log4j configurado desde el archivo de propiedades que nombra el contexto.
 */
public class MyLogger
{
	private String logConfigFileName;
	private Logger logger;
	
	public void setLogConfigFileName(String logConfigFileName)
	{
		this.logConfigFileName = logConfigFileName;
	}
	
	/**
	 * Must run after setLogConfigFileName and before any log call; until then logger is null and
	 * logInfo, logDebug or logError throw NullPointerException.
	 */
	public void openLogger()
	{
		PropertyConfigurator.configure(logConfigFileName);
		logger = Logger.getLogger(MyLogger.class);
	}
	
	public void logInfo(String msg)
	{
		logger.info(msg);
	}
	
	public void logDebug(String msg)
	{
		logger.debug(msg);
	}
	
	public void logError(String msg)
	{
		logger.error(msg);
	}
}
