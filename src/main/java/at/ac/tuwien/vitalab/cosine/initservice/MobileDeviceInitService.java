package at.ac.tuwien.vitalab.cosine.initservice;

import at.ac.tuwien.vitalab.cosine.Utils;
import at.ac.tuwien.vitalab.cosine.webservice.ASensorWebService;

import com.eaio.uuid.UUID;

import edu.wustl.mobilab.sliver.log.Logger;
import edu.wustl.mobilab.sliver.log.LoggerFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import org.ini4j.Ini;
import org.ini4j.InvalidIniFormatException;

import thinlet.FrameLauncher;

/** Collects the context information of a sensor from the context model,
 *  the profile file and the user, and deploys the sensor once its parent
 *  is known.
 */
public class MobileDeviceInitService {
    
    /**
     * Error marker that is never used in this class.
     */
    public final static short ERROR = -1;
    
    private static Logger logger = LoggerFactory.getLogger(MobileDeviceInitService.class);
    
    private final static String iniProfileName = "conf/profile.ini";
    
    private final static String iniContextFileName = "conf/contextmodel.ecs";
    
    private Ini iniContextFile = null;
    private Ini iniProfileFile = null;
    
    private MobileDeviceInitUI UI	= null;
    /**
     * Maps a context section name ({className@namespace}) to a vector of
     * UUID, deployed flag and web service.
     */
    private Map deploymentList;
    /**
     * Maps a parent context section to the child sections which wait for
     * the parent to be deployed.
     */
    private Map onHoldList;
    
    /**
     * Only one instance exists per JVM; getInstance creates it lazily under the class lock.
     */
    private static MobileDeviceInitService instance;
    
    private final static boolean FAST_SETUP = false;
    
	/**
	 * Reading the files fails hard only for the context model; a missing profile leaves
	 * iniProfileFile null until values are saved.
	 */
	private MobileDeviceInitService() throws Exception {
		checkPrerequisite();
		readIniFiles();
		deploymentList = new LinkedHashMap();
		onHoldList = new LinkedHashMap();
	}
	
	public static synchronized MobileDeviceInitService getInstance() throws Exception {
	    if(instance == null)
	        instance = new MobileDeviceInitService();
	    return instance;
	}
	
	/** collects the context information of the sensor and deploys it
	 * 
	 * @param aWebService
	 * @return always true
	 */
	public boolean deploySensor(ASensorWebService aWebService) {
		
		generateContextInfo(aWebService);
		
		return true;
	}
	
	/**
	 * Blocks in waitForResult until the user finishes the form, then closes the frame and writes
	 * the entered values back.
	 */
	private void showUI(String title, String contextSection) {
		//Start listener and self-made UI
		UI.getUIAccess();
		UI.setFieldsPerPage(2);
		UI.addFieldsToUI();
	    FrameLauncher fl = null;
	    fl = new FrameLauncher(title, UI, 208, 256);

	    UI.waitForResult();
	    fl.dispose();
	    
	    saveUIValues(contextSection);
	}
	
	private void showAlibiUI(String title, String contextSection) {
		//Start listener and self-made UI
		UI.getUIAccess();
		UI.setFieldsPerPage(2);
		UI.addFieldsToUI();
	    FrameLauncher fl = null;
	    fl = new FrameLauncher(title, UI, 208, 256);

	    UI.waitForResult();
	    fl.dispose();
	    
	    saveUIValues(contextSection);
	}
	
	private boolean loadIniProfile() {
	    boolean result = true;
	    try {
            // The profile path is resolved against user.dir, while the context model path is
            // relative to the working directory.
            FileReader reader = new FileReader(
                    new File(System.getProperty("user.dir") + 
                    System.getProperty("file.separator") + iniProfileName));
            try {
                iniProfileFile.load(reader);
            } finally {
                reader.close();
            }
        } catch (InvalidIniFormatException e1) {
            result = false;
            logger.error(e1.getMessage());
        } catch (FileNotFoundException e1) {
            result = false;
            logger.error(e1.getMessage());
        } catch (IOException e1) {
            result = false;
            logger.error(e1.getMessage());
        }
	    return result;
	}
	
	private boolean saveIniProfile() {
		boolean result = true;
	    try {
	        FileWriter writer = new FileWriter(	new File(System.getProperty("user.dir") + 
	                                System.getProperty("file.separator") + iniProfileName));
	        try {
	            iniProfileFile.store(writer);
	        } finally {
	            writer.close();
	        }
	    } catch (IOException e) {
	        result = false;
	        logger.error("Could not write to Profile-File!!! Message: " + e.getMessage());
	    }
	    return result;
	}
	
	private void saveUIValues(String contextSection) {
	    if(iniProfileFile == null) createProfileFile();
	    Map UiMap = UI.getUiMap();
	    // An unknown section is created so the user values always have a place in the profile.
	    Ini.Section sec = iniProfileFile.get(contextSection);
	    String key;
	    /* create a new section in the config file if it does not exist */
	    if(sec == null) sec = iniProfileFile.add(contextSection);
	    Iterator it;
	    if(UiMap != null) {
		    it = UiMap.keySet().iterator();
		    while(it.hasNext()) {
		    	key = (String) it.next();
			    // UI keys look like type_label, for example text_name, so index 1 is the field
			    // name shared with the context section as field.name.
			    String[] type_label = split2(key, "_");
			    Object[] o = (Object[]) UiMap.get(key);
			    // Each value is written twice: into the profile to be offered next time, and into
			    // the context model as field.<label> so that deploy sends it.
			    sec.put(type_label[1], UI.getValueFromField(o[1]));
			    //backporting to context
			    updateContextValue(contextSection, "field." + type_label[1], UI.getValueFromField(o[1]), false);
		    }
		}
	}
	
	/**
	 * The profile is created and loaded on first use when it could not be read at startup.
	 */
	private void saveProfile(String contextSection) {
	    if(iniProfileFile == null) {
	        createProfileFile();
	        loadIniProfile();
	    }
	    
	    Ini.Section sec = iniProfileFile.get(contextSection);
	    /* create a new section in the config file if it does not exist */
	    if(sec == null) sec = iniProfileFile.add(contextSection);
	    
	    // The profile keeps uuid and belongsTo, so a later start reuses the same UUID rather than
	    // generating a new one.
	    sec.put("uuid", getContextValue(contextSection, "field.uuid"));
	    if(getContextValue(contextSection, "field.belongsTo") != null)
	    	sec.put("belongsTo", getContextValue(contextSection, "field.belongsTo"));
	}
	
	
	
	private boolean createProfileFile() {
		File file = new File(System.getProperty("user.dir") + 
                System.getProperty("file.separator") + iniProfileName);
    	try {
	    	file.createNewFile();
	    	iniProfileFile = Utils.readIniFiles(iniProfileName);
	    } catch (IOException e) {
	        logger.error("Could not write to Profile-File!!! Message: " + e.getMessage());
	        return false;
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	return true;
	}
	
    /**
     * Sets the value of the key in the context section or, when appending,
     * adds it to a non-empty old value separated by ", ".
     * @param sec
     * @param key
     * @param value
     * @param append
     */
    private void updateContextValue(String sec, String key, String value, boolean append) {
        String oldValue = "";
        if(!append)
            iniContextFile.get(sec).put(key, value);
        else {
            oldValue = iniContextFile.get(sec).get(key);
            // An empty old value is replaced outright, which avoids a leading ", ". A null old
            // value throws here.
            if(oldValue.equals("") || oldValue.equals(""))
                iniContextFile.get(sec).put(key, value);
            else
                iniContextFile.get(sec).put(key, oldValue + ", " + value);
        }
    	
    }
    
    private String getContextValue(String sec, String key) {
    	return iniContextFile.get(sec).get(key);
    }
	
	/** This one runs the whole context groping tour.
	 *
	 * Pit stops
	 * UUID, 
	 * askUser, [whatever], opt
	 * fromList
	 * localParent, remoteParent
	 */
	private void generateContextInfo(ASensorWebService aWebService) {
		// Section names have the form className@namespace and are the keys of both deploymentList
		// and onHoldList.
		String contextSectionName = aWebService.getContextTypeName() + "@" + aWebService.getContextTypeNamespace(); 
		Ini.Section sec = null;
		Ini.Section profileSec = null;
		if(iniProfileFile != null)
			profileSec = iniProfileFile.get(contextSectionName);
		String parents = "";

		UI = new MobileDeviceInitUI();
		sec = iniContextFile.get(contextSectionName);
		
		// A web service whose type has no section in the context model is neither deployed nor
		// registered.
		if(sec == null) {
			//context is not relevant for this device
			return;
		}
		
		String propertykey = "field.uuid";
		// The UUID is resolved before any UI appears: it comes from the profile when present, and
		// is generated from the declared type only otherwise.
		if(sec.get(propertykey) != null) {
			//either we have this value from the profile file or we have to generate
			if(profileSec != null && profileSec.get("uuid") != null)
				updateContextValue(contextSectionName, propertykey, profileSec.get("uuid"), false);
			else {
				String propertyvalue = sec.get(propertykey);
				autoGen(parsePropertyType(propertyvalue), propertykey, contextSectionName);
			}
		}
		
		//generate field like list. write every value into the ui map and create the neccessary elements
		Iterator itSection = sec.keySet().iterator();
		while(itSection.hasNext()) {
			propertykey = (String) itSection.next();
			String propertyvalue = sec.fetch(propertykey);
			
			// Every field whose value starts with askUser becomes an input field, and all of them
			// are shown together in one dialog.
			if(propertyvalue.startsWith("askUser")) {
				createUI(sec.getName(), propertykey, propertyvalue, "");
			} else if(propertyvalue.startsWith("fromList")) {
				//TODO write this part
			}
			
		}
		
		//open appropriate ui
		if(!UI.getUiMap().isEmpty()) {
			showUI(aWebService.getContextTypeName(), contextSectionName);
		}
		
		//resolve the parent, either local or remote
		propertykey = "field.belongsTo";
		// Without belongsTo the section is a root. It is marked deployed before deploying and
		// notifying, so waiting children find its UUID.
		if(sec.get(propertykey) != null) {
			String propertyvalue = sec.get(propertykey);
			if (propertyvalue.startsWith("localParent")) {
				parents = sec.fetch("parents");
				localParent(propertykey, contextSectionName, parents, aWebService);
			} else if (propertyvalue.startsWith("remoteParent")) {
				parents = sec.fetch("parents");
				remoteParent(propertykey, contextSectionName, parents, aWebService);
			}
		} else {
			//deploy::root of the tree
			Vector uuid_deployed = new Vector();
			uuid_deployed.add(getContextValue(contextSectionName, "field.uuid"));
			uuid_deployed.add(Boolean.TRUE);
			uuid_deployed.add(aWebService);
			deploymentList.put(contextSectionName, uuid_deployed);
			deploy(contextSectionName, aWebService);
			notifyChildren(contextSectionName);
		}
	}

	/**
	 * Asks the user for the remote parent of each listed parent type until the sensor is deployed.
	 * @param parents comma separated list of parent types
	 */
	private void remoteParent(String key, String contextSection, String parents, ASensorWebService aWebService) {
		String parent;
		String[] remoteParents = split2(parents, ",");
		// belongsTo is cleared first, so a failed parent lookup cannot leave an old parent in
		// place.
		updateContextValue(contextSection, key, "", false);
		
		for(int i=0; i<remoteParents.length; i++) {
			parent = remoteParents[i].trim();
			String section = contextSection;
			UI = new MobileDeviceInitUI();
			
			String[] parent_namespace = split2(parent, "@");
			// Turns Type@namespace into an XPath for the combobox, for example
			// //Room[@*[namespace-uri()='ns']], and a plain Type into //Type.
			String xpath = "//" + parent_namespace[0];
			if(parent_namespace.length == 2)
				xpath += "[@*[namespace-uri()='" + parent_namespace[1] + "']]";
			createUI(section, key, "askUser(combobox)", xpath);
			
			showUI(aWebService.getContextTypeName(), section);
			
			Vector uuid_deployed = new Vector();
			String uuid = getContextValue(section, "field.belongsTo");
			uuid_deployed.add(uuid);
			// An empty choice records the parent as undeployed and keeps it out of deploymentList,
			// so findParents puts this section on hold.
			if(uuid.equals(""))
				uuid_deployed.add(Boolean.FALSE);
			else {
				uuid_deployed.add(Boolean.TRUE);
				deploymentList.put(parent, uuid_deployed);
			}
			if(findParents(remoteParents[i], contextSection, aWebService)) break;
		}
	}
	
	/**
	 * Tries the listed local parents in order until the sensor is deployed.
	 * @param parents comma separated list of parent types
	 */
	private void localParent(String key, String contextSection, String parents, ASensorWebService aWebService) {
		String[] localParents = split2(parents, ",");
		updateContextValue(contextSection, key, "", false);
		
		// The loop body is empty; findParents runs in the condition and stops at the first parent
		// that deploys the section.
		for(int i=0; i<localParents.length && !findParents(localParents[i], contextSection, aWebService); i++);
	}
	
	/**
	 * Deploys the section below the parent if the parent is known, otherwise
	 * puts the section on hold until the parent gets deployed.
	 * @param parent
	 * @param section
	 * @param aWebService
	 * @return whether the section was deployed
	 */
	private boolean findParents(String parent, String section, ASensorWebService aWebService) {
		boolean wasDeployed;
		// A parent that is not in deploymentList is still unknown: tryToDeploy then does nothing,
		// and the section waits in onHoldList.
		Vector uuid_deployed = (Vector) deploymentList.get(parent.trim());
		wasDeployed = tryToDeploy(parent, section, uuid_deployed, aWebService);
		uuid_deployed = new Vector();
		uuid_deployed.add(getContextValue(section, "field.uuid"));
		uuid_deployed.add(wasDeployed ? Boolean.TRUE : Boolean.FALSE);
		uuid_deployed.add(aWebService);
		if(!wasDeployed)
			enterOnHold(parent, section);
		// The section is registered whether it deployed or not, because notifyChildren later reads
		// its entry and needs the web service at index 2.
		deploymentList.put(section, uuid_deployed);
		// Children waiting on this section are released even if the section itself is still on
		// hold, and they are then deployed below its UUID.
		notifyChildren(section);
		return wasDeployed;
	}
	
    private void enterOnHold(String parent, String child) {
        // Parent names from the comma list may carry spaces; the key is trimmed.
        Vector v = (Vector) onHoldList.get(parent.trim());
        if(v != null) {
            v.add(child);
        } else {
            v = new Vector();
            v.add(child);
            onHoldList.put(parent.trim(), v);
        }
    }
    
    private void notifyChildren(String parent) {
        Vector v = (Vector) onHoldList.get(parent);
        if(v == null) return;
        Vector uuid_deployedParent = (Vector) deploymentList.get(parent);
        
        Vector uuid_deployedChild;
        String child;
        for(int i=0; i < v.size(); i++) {
            child = (String) v.get(i);
            uuid_deployedChild = (Vector) deploymentList.get(child);
            //deploy the child below the parent, when not already done
            if(((Boolean) uuid_deployedChild.get(1)) == Boolean.FALSE) {
                tryToDeploy(parent, child, uuid_deployedParent, (ASensorWebService) uuid_deployedChild.get(2));
                uuid_deployedChild.set(1, Boolean.TRUE);
                deploymentList.put(child, uuid_deployedChild);
            }
        }
        //now delete the waiters from queue
        onHoldList.remove(parent);
    }
	
	/**
	 * Deploys the section below the given parent entry, if there is one.
	 * @return whether the section was deployed
	 */
	private boolean tryToDeploy(String parentName, String section, Vector uuid_deployed, ASensorWebService aWebService) {
		boolean deployable = false;
		
		if(uuid_deployed != null) {
			// Index 0 of the parent entry is its UUID, which becomes the parent reference of the
			// section.
			updateContextValue(section, "field.belongsTo", (String) uuid_deployed.get(0), false);
			deployable = true;
			deploy(section, aWebService);
		}
		
		return deployable;
	}
	
	/**
     * only BLINDLY deploy the service! 
     * @param section
     * @param aWebService
     */
	private void deploy(String section, ASensorWebService aWebService) {
        Ini.Section sec = iniContextFile.get(section);
        Iterator it = sec.keySet().iterator();
        String contextKey;
        Hashtable contextMap = new Hashtable();
        
        //saves uuid and parent of the section in the profile
        saveProfile(section);
        //save the profile file
        saveIniProfile();
        
        while(it.hasNext()) {
			contextKey = (String) it.next();
			// Only field.* keys are sent, with the prefix stripped, for example field.uuid becomes
			// uuid.
			if(contextKey.startsWith("field"))
				contextMap.put(parsePropertyKey(contextKey), sec.get(contextKey));
		}
        aWebService.deploy(contextMap);
	}
	
	/**
	 * 
	 * @param type
	 * @param key
	 * @param sec
	 */
	private void autoGen(String type, String key, String sec) {
	    if(type.equals("UUID"))
	        updateContextValue(sec, key, new UUID().toString(), false);
	}

	private void createUI(String sensor, String field, String value, String xpath) {
		Ini.Section sec = null;
		String profileValue = "";
		boolean isOptional = false;
		boolean isRemote = !xpath.equals("");
		
		String profileKey = parsePropertyKey(field);
		String profileType = parsePropertyType(value);
		
		// A ":opt" suffix marks the field as optional; it is matched only after position 0.
		if(value.indexOf(":opt") > 0)
			isOptional = true;
		
		if(iniProfileFile != null) {
			sec = iniProfileFile.get(sensor);
			
			if(sec != null) profileValue = sec.get(profileKey);
		}
		
		// For a combobox, the text after the first ':' is the list of choices and replaces the
		// value from the profile.
		if(profileType.equals("combobox") && value.indexOf(":") > 0)
			//obtain possible values and feed the combobox
			profileValue = value.substring(value.indexOf(":") + 1);
		
		if(profileValue == null) profileValue = "";
		
		//text fields
		if(profileType.equals("String") || profileType.equals("Int") || profileType.equals("Float"))
			UI.generateFields("text_" + profileKey, profileValue, isOptional, isRemote, xpath);
		//value ranges
		if(profileType.equals("combobox"))
			UI.generateFields("combobox_" + profileKey, profileValue, isOptional, isRemote, xpath);
	}
	
    private void checkPrerequisite() throws Exception {
        File file = new File(iniContextFileName);
        if(!file.exists()) throw new Exception("INI-ERROR: your context init file does net exist/cannot be found in: " + file.getAbsolutePath());
        
        file = new File(System.getProperty("user.dir") + 
                System.getProperty("file.separator") + "dummyfile");
        try {
            // Probes the working directory for write access; a failure only logs, and profile
            // values may then not be stored.
            file.createNewFile();
            file.delete();
        } catch(Exception e) {
            logger.error("INI-WARNING: cannot write to your home dir... Ini values are lost");
        }
    }
	
	private void readIniFiles() throws Exception {
        try {
            iniContextFile = Utils.readIniFiles(iniContextFileName);
        } catch (Exception e) {
            throw new Exception("INI-ERROR: '" + e.getMessage() + "' contextmodel could not be read");
        }
        try {
            iniProfileFile = Utils.readIniFiles(iniProfileName);
        } catch(Exception e) {
            logger.warning("INI-WARNING: '" + e.getMessage() + "'... continuing!");
        }
	}
	
	/** 
	 * @param toSplit
	 * @param pattern
	 */
	public static String[] split2(String toSplit, String pattern) {
	    return Utils.split2(toSplit, pattern);
	}
	
	/**
	 * 
	 * @param wholeKey
	 * @return
	 */
	private String parsePropertyKey(String wholeKey) {
		// Strips everything up to the first '.', for example field.uuid becomes uuid; a key
		// without a dot is returned unchanged.
		return wholeKey.substring(wholeKey.indexOf('.')+1);
	}
	
	/**
	 * 
	 * @param wholeProperty
	 * @return
	 */
	private String parsePropertyType(String wholeProperty) {
		// Returns the text inside the first parentheses, for example askUser(combobox) gives
		// combobox; without '(' and ')' it throws.
		return wholeProperty.substring(wholeProperty.indexOf('(')+1, wholeProperty.indexOf(')'));
	}
}
