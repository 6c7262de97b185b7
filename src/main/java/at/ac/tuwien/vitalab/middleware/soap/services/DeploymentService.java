package at.ac.tuwien.vitalab.middleware.soap.services;

import at.ac.tuwien.vitalab.middleware.AWebService;
import at.ac.tuwien.vitalab.middleware.MiddlewareConfiguration;
import at.ac.tuwien.vitalab.middleware.discovery.ServiceRegistry;
import at.ac.tuwien.vitalab.middleware.soap.ServiceContainer;
import at.ac.tuwien.vitalab.middleware.soap.WSClassLoader;

import edu.wustl.mobilab.sliver.log.Logger;
import edu.wustl.mobilab.sliver.log.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Services are keyed by namespace. Persistent deployments copy their jars into a repository
 * subdirectory named after the service class.
 */
public class DeploymentService extends AWebService {
	public static final String NAMESPACE = MiddlewareConfiguration.getSoapDeploymentNS();
	public static final String NAME = "DeploymentService";
	
	private static Logger logger = LoggerFactory.getLogger(DeploymentService.class);
	
	private Hashtable services;
	private String repositoryDirectoryPath;
	// set while all services are undeployed non-persistently, so their files stay
	private boolean keepFiles = false;
	
	public DeploymentService() {
		super(NAME, NAMESPACE);

		services = new Hashtable();
		repositoryDirectoryPath = "repository";
		published = false;
	}
	
	/**
	 * redeploys all services stored in the repository directory
	 */
	public synchronized void redeployPersistentServices() 
	throws ClassNotFoundException, InstantiationException, IllegalAccessException, IOException {
				
		File repoDir = new File(repositoryDirectoryPath);
		
		// A missing repository means nothing to redeploy and is not an error.
		if( !repoDir.exists() ) return; // no persistent repository
	
		if( !repoDir.isDirectory() || !repoDir.canRead() ) {
			logger.error("Cannot access '"+repositoryDirectoryPath+"': "+" not a readable directory.");
			return;
		}
		
		File[] subDirs = repoDir.listFiles();
		
		for (int i = 0; i < subDirs.length; i++) {
			File serviceDir = subDirs[i];
			
			// Entries whose names start with "." are skipped.
			if( serviceDir.getName().startsWith(".") ) continue; // skip hidden files
			
			if( !serviceDir.isDirectory() || !serviceDir.canRead() ) {
				logger.error("Cannot access '"+serviceDir.getAbsolutePath()+"':  not a readable directory.");
				continue;
			}
			
			Vector jarPaths = new Vector();
			File[] jarFiles = serviceDir.listFiles();
			
			for (int j = 0; j < jarFiles.length; j++) {
				File jar = jarFiles[j];
				if( !jar.isFile() || !jar.canRead() ) {
					logger.error("Cannot access '"+jar.getAbsolutePath()+"': "
										+" not a readable file.");
				}
				jarPaths.add(jar.getAbsolutePath());
			}
			
			// The directory name is taken as the class name. Deploying transiently reuses the
			// files already there and does not copy them onto themselves.
			deployTransient(serviceDir.getName(), jarPaths);
		}
	}
	
	
	private AWebService instantiateWebService(String className, Vector jarPaths, boolean saveToRepository) 
	throws InstantiationException, IllegalAccessException, IOException, ClassNotFoundException {
		File repoDir = new File( repositoryDirectoryPath);
		File serviceDir = null;
		
		if( saveToRepository ) {
			// create repository dir
			if( !repoDir.exists() && !repoDir.mkdir() ) {
				throw new IOException("Cannot create '"+repositoryDirectoryPath+"'.");
			} 
			if( !repoDir.isDirectory() || !repoDir.canWrite() ) {
				throw new IOException("Cannot access '"+repositoryDirectoryPath+"': "
										+"not a writeable directory.");
			}
			
			// create service dir
			serviceDir = new File (repoDir, className);
			// An existing directory is emptied and recreated, so it holds only the jars of this
			// deployment.
			if( serviceDir.exists() ) {
				removeFilesRecursively(serviceDir);
			}
			
			if( !serviceDir.mkdir() ) {
				throw new IOException("Cannot create '"+serviceDir.getAbsolutePath()+"'.");
			}
		}
		
		// create class loader
		WSClassLoader loader = new WSClassLoader(Thread.currentThread().getContextClassLoader());
		
		if( jarPaths != null && jarPaths.size() > 0 ) {
			// copy dependent jars to service dir
			for (int i = 0; i < jarPaths.size(); i++) {
				String path = jarPaths.get(i).toString();
				if( path == null || path.length() <= 0 ) continue;
				
				File jarFile = new File(path);
				// Missing or unreadable jars are skipped without an error.
				if( jarFile.exists() && jarFile.canRead() ) {
					loader.addURL(jarFile.toURL());
					
					if( saveToRepository )
					{
						File tmpFile = new File(serviceDir, jarFile.getName());
						// Name clashes get a counter prefix: if lib.jar is taken, the next copy
						// becomes 0_lib.jar, then 1_lib.jar.
						int prefix = 0;
						// find a free file name in serviceDir
						while(tmpFile.exists()) {
							tmpFile = new File(serviceDir, (prefix++)+"_"+jarFile.getName());
						}
						copyFile(jarFile, tmpFile);
					}
				}
			}
		}
		
		// Loaded only after all jars are added to the loader.
		Class serviceClass = loader.loadClass(className);
		
		AWebService service = (AWebService)serviceClass.newInstance();
		service.setClassLoader(loader);

		return service;
		
	}
	
	/** 
	 * dynamic deployment of web services loaded from jar files
	 * 
	 * this method loads a java class from the given jars and deploys it as a soap web service;
	 * the jars are copied to the repository directory, numbering duplicate file names
	 * 
	 * @param className the fully qualified name of the service class
	 * @param jarPaths paths to jar files that should be added to the service runtime
	 */
	public boolean deploy(String className, Vector jarPaths) 
	throws ClassNotFoundException, InstantiationException, IllegalAccessException, IOException {
		
		File repoDir = new File(repositoryDirectoryPath);
		// the class name names the service dir, which must lie in the repository
		if( !new File(repoDir, className).getCanonicalFile().getParentFile().equals(repoDir.getCanonicalFile()) ) {
			throw new IOException("Invalid class name '"+className+"'.");
		}
		// a deployed class keeps its files in the repository
		for (Iterator serviceIter = services.values().iterator(); serviceIter.hasNext();) {
			if( serviceIter.next().getClass().getName().equals(className) ) {
				throw new IllegalStateException("Service already deployed.");
			}
		}
		
		boolean success = false;
		// deploy_ signals failure by throwing, so success stays false when anything escapes. The
		// finally then removes the copied jars and the exception still propagates.
		try {
			success = deploy_(instantiateWebService(className, jarPaths, /*save to repository:*/true));
		} finally {
			
			if( !success ) {
				File serviceDir = new File(repoDir, className);
				
				try { 
					removeFilesRecursively(serviceDir);
				} catch( IOException ioe ) {}
			}
		}
		
		// Failures surface as exceptions, never as false.
		return true;
	}
	
	/** 
	 * dynamic deployment of temporary web services loaded from jar files
	 * 
	 * this method loads a java class from the given jars and deploys it as a soap web service;
	 * it does NOT copy the jar files to the repository
	 * 
	 * @param className the fully qualified name of the service class
	 * @param jarPaths paths to jar files that should be added to the service runtime
	 */
	public boolean deployTransient(String className, Vector jarPaths) 
	throws ClassNotFoundException, InstantiationException, IllegalAccessException, IOException {
		
		return deploy_(instantiateWebService(className, jarPaths, /*save to repository:*/false));
	}
	
	/** 
	 * dynamic deployment of preprogrammed web services
	 * 
	 * this method passes an already instantiated AWebService as a parameter
	 * 
	 * @param ws a web service object
	 */
	public boolean deployTransientWS(AWebService ws) 
	{		
		return deploy_(ws);
	}
	
	/**
	 * Order: local map, container, registry, then the onDeploy hook. A hook exception is only
	 * logged, and the service stays deployed.
	 */
	private synchronized boolean deploy_(AWebService ws)
	{
		ServiceContainer container = ServiceContainer.getLocalServiceContainer();
		ServiceRegistry publisher = ServiceRegistry.getLocalServiceRegistry();
		
		if( container == null ) {
			throw new IllegalStateException("Service container not initialized.");
		}
		if( publisher == null ) {
			throw new IllegalStateException("Service publisher not initialized.");
		}
		
		String name = ws.getServiceID();
		String namespace = ws.getServiceNamespace();
		
		if( services.containsKey(namespace) ) {
			throw new IllegalStateException("Service already deployed.");
		}
		
		// a service is identified by its namespace, so namespaces must be unique
		for (Iterator serviceIter = services.values().iterator(); serviceIter.hasNext();) {
			AWebService s = (AWebService)serviceIter.next();
			if( s.getServiceNamespace().equals(ws.getServiceNamespace()) ) {
				throw new IllegalStateException("Service with the same namespaces already deployed.");
			}
		}
		
		services.put(namespace, ws);

		container.register(ws);
		publisher.publish(ws);
		
		try {
			ws.onDeploy();
		} catch( Exception e ) {
			logger.warning("Service "+name+" @ "+namespace+" threw exception during "
									+"deployment hook: "+e.getClass().getName()
									+": "+e.getMessage());
		}
		
		logger.info("Service "+name+" @ "+namespace+" has been registered.");
		
		return true;
	}
	
	public boolean undeployWS(AWebService ws) {
		return undeploy(ws.getServiceNamespace());
	}
	
	/** 
	 * dynamic undeployment of web services
	 * 
	 * this method undeploys web services with the given namespace and deletes
	 * cached jars
	 * 
	 * @param namespace the namespace of the service
	 */
	public synchronized boolean undeploy(String namespace) {

		ServiceContainer container = ServiceContainer.getLocalServiceContainer();
		ServiceRegistry publisher = ServiceRegistry.getLocalServiceRegistry();
		
		if( container == null ) {
			throw new IllegalStateException("Service container not initialized.");
		}
		if( publisher == null ) {
			throw new IllegalStateException("Service publisher not initialized.");
		}

		// Removed before the hook runs. An unknown namespace throws and changes nothing.
		AWebService ws = (AWebService)services.remove(namespace);
		
		if( ws == null ) {
			throw new IllegalStateException("Service not deployed.");
		}
		
		String name = ws.getServiceID();
		
		try {
			// Hook exceptions are logged and teardown continues. Unpublishing and deregistering
			// run in the reverse order of deployment.
			ws.onUndeploy();
		} catch( Exception e ) {
			logger.warning("Service "+name+" @ "+namespace+" threw exception during "
									+"undeployment hook: "+e.getClass().getName()
									+": "+e.getMessage());
		}
		
		publisher.unpublish(ws);
		container.deregister(ws);
		
		File repoDir = new File(repositoryDirectoryPath);
		
		String dirName = ws.getClass().getName();
		// Files stay when keepFiles is set or the repository or service directory is missing or
		// not writable.
		if( keepFiles || !repoDir.exists() || !repoDir.isDirectory() || !repoDir.canWrite() ) {
			; // nothing left to do
		}
		else {
			File serviceDir = new File(repoDir, dirName);
			if( !serviceDir.exists() || !serviceDir.isDirectory() || !serviceDir.canWrite() ) {
				; // nothing left to do
			}
			else {
				try {
					removeFilesRecursively(serviceDir);
				} catch (IOException e) {
					logger.error("Cannot delete files of service "+name+" @ "+namespace+".");
				}
			}
		}
		
		logger.info("Service "+name+" @ "+namespace+" has been unregistered.");
		return true;
	}

	public synchronized void undeployAllServices() {
		// Keeps the repository intact so redeployPersistentServices can restore the services. The
		// finally resets the flag even if an undeploy throws.
		keepFiles = true;
		try {
			for (Enumeration servicenameIter = services.keys(); servicenameIter.hasMoreElements();) {
				undeploy(servicenameIter.nextElement().toString());
			}
		} finally {
			keepFiles = false;
		}
	}
	
	/**
	 * A missing source copies nothing. Data is copied in 64 KiB chunks.
	 */
	private void copyFile(File in, File out) throws IOException {
		if( !in.exists() ) return;
		
		FileInputStream fis = new FileInputStream(in);
		FileOutputStream fos = new FileOutputStream(out);
		
		byte[] buf = new byte[65536];
		int i = 0;
		while((i=fis.read(buf))!=-1) {
			fos.write(buf, 0, i);
		}
		fis.close();
		fos.close();
	}
	
	/**
	 * recursively deletes all files and folders reachable from the given file
	 */
	protected void removeFilesRecursively(File f) throws IOException {
		if( !f.exists() ) return;

		// Children go first, since a directory must be empty to be deleted. The first failed
		// delete throws and leaves the rest in place.
		if( f.isDirectory() ) {
			File[] dfArray = f.listFiles();
			
			for (int i = 0; i < dfArray.length; i++) {
				File df = dfArray[i];
				removeFilesRecursively(df);
			}
		}
		
		if( !f.delete() ) {
			throw new IOException("Cannot delete '"+f.getAbsolutePath()+"'.");
		}
	}
	
	public String getRepositoryDirectoryName() {
		return repositoryDirectoryPath;
	}
	public void setRepositoryDirectoryName(String dir) {
		this.repositoryDirectoryPath = dir;
	}

	public Hashtable getAttributes() {
		return new Hashtable();
	}
	public String getConfigurationRessourceName() {
		return null;
	}

	public Collection getOperationNames() {
		Vector result = new Vector();
		result.add("deploy");
		result.add("undeploy");
		return result;
	}

	public Hashtable getOperationDescription(String operationName) {
		if( "deploy".equals(operationName) || "undeploy".equals(operationName) ) {
			return new Hashtable();
		}
		
		throw new IllegalArgumentException("Invalid operation name.");
	}
}
