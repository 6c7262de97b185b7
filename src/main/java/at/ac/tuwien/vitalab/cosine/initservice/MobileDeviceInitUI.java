package at.ac.tuwien.vitalab.cosine.initservice;

import at.ac.tuwien.vitalab.cosine.Utils;
import at.ac.tuwien.vitalab.cosine.XMLData;
import at.ac.tuwien.vitalab.cosine.contextrouting.ContextRoutingService;
import at.ac.tuwien.vitalab.cosine.contextrouting.IContextRoutingServiceCallback;
import at.ac.tuwien.vitalab.middleware.discovery.ServiceInfo;

import com.eaio.uuid.UUID;

import edu.wustl.mobilab.sliver.log.Logger;
import edu.wustl.mobilab.sliver.log.LoggerFactory;

import java.awt.Color;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

import thinlet.Thinlet;

public class MobileDeviceInitUI extends Thinlet implements IContextRoutingServiceCallback {
	/** serialVersionUID */
    private static final long serialVersionUID = 1L;
	private Map uiMap = new LinkedHashMap(); // Map<uid,objectlabel[2]>
	private static Logger logger = LoggerFactory.getLogger(MobileDeviceInitService.class);
	private Map idSubscriptionMap = new LinkedHashMap(); // Map<idSubscription,<Object[2]>> where the Object[2] is contained in the uiMap
	
	// UI iterator
	private Iterator uiIt = null;
	
	private Object mainPanel = null;
	private int fieldsPerPage = 4;
	
	// synchronization objects
	private static int tokenResult = 0, tokenUI = 1;
	
	// buttons
	public final static String REQUIRED_MARKER = "*";
	public final static String DONE = "Done", NEXT = "Next >>", PREV = "<< Prev";
	public Object[] buttonset;
	private boolean cancelled = false;

	
	/**
	 * Constructor
	 */
	public MobileDeviceInitUI(){
		super();
		
		// init main panel with two columns
		this.initMainWindow();
		
		
	}
	
	/**
	 * Init UI
	 * Creates main panel and adds main UI components.
	 */
	private void initMainWindow(){
		// create layout & add components
		mainPanel = this.create("panel");
		this.setInteger(mainPanel, "columns", 2);		
		this.setInteger(mainPanel, "top", 4);
		this.setInteger(mainPanel, "left", 4);
		this.setInteger(mainPanel, "right", 4);
		this.setInteger(mainPanel, "gap", 4);
		this.add(mainPanel);
	}
	
	/**
	 * Implementation of ContextRoutingServiceCallback
	 * When data from remote is received, this method is notified and updates the UI here
	 */
	public void queryUpdate(Object[] resultArray, String idSubscription) {
	// only ServiceInfo[] entries of resultArray are handled
		
		Object[] o = null;
		// Throws NullPointerException if idSubscription was never registered by generateFields.
		// Entry layout is {uid, entries}; index 0 keys into uiMap and index 1 names the
		// placeholder choice.
		Object[] idSubscriptionEntry = (Object[]) this.idSubscriptionMap.get(idSubscription); // the intended change, found by idSubscription
		XMLData xml = null;
		
		// get the item out of the UI map that is to change (e.g. add choice/item to combobox)
		String key = (String) idSubscriptionEntry[0];
		if (key != null){
			o = (Object[]) this.uiMap.get(key);
		}
		
		// check if element is of valid size
		if (o != null && o.length >= 2){
			Object component = o[1];
			
			// Remember the current selection before clearing the items, so that it can be
			// reselected by its "name" after the list is rebuilt.
			Object selectedChoice = null;
			
			if (this.isOfType(component, "combobox")){
				selectedChoice = getSelectedItem(component);
				// With nothing selected yet, a detached choice named after the entries string
				// stands in. It is used only for the name comparison in getSelectedToObject.
				if (selectedChoice == null){
					selectedChoice = this.create("choice");
					this.setString(selectedChoice, "name", (String) idSubscriptionEntry[1]);
				}
				this.removeAll(component); // remove existing items
			}
			
			for (int i=0; resultArray.length > i; i++){
				if (resultArray[i] instanceof ServiceInfo[]){
					ServiceInfo[] sia = (ServiceInfo[]) resultArray[i];
					if (sia != null){
						for (int j = 0; j < sia.length; j++){
							// create items
							if (this.isOfType(component, "combobox")){
								String fileid = sia[j].getAttribute("contextID");
								try {
									xml = new XMLData(fileid);
								} catch (XmlPullParserException e) {
									logger.error("XMLData gather problem: " + e.getMessage());
									continue; // no choice for an entry that cannot be read
								} catch (IOException e) {
									logger.error("XMLData gather problem: " + e.getMessage());
									continue;
								}
								fileid = formLabelFromAttributes(xml);
								String uuid = xml.getAttributeByName("uuid");
								this.createChoice(component, uuid, fileid); // uuid as value, attributes as label
							}
						}
						// Runs once per ServiceInfo[] element, after all its items are added. Sets
						// -1 when the remembered choice is absent from the new items.
						this.setInteger(component, "selected", this.getSelectedToObject(component, selectedChoice));
					}
				}
				
			}
		}
	}
	
	
	/**
	 * For a given xml file (XMLData) with attributes, this computes the label/description from it
	 * @param xml is of type XMLData
	 * @return
	 */
	private String formLabelFromAttributes(XMLData xml) {
		// Joins every attribute value except uuid and belongsTo with "_"; for example, the values
		// a and b give "a_b_" and then "a_b". The order follows Hashtable iteration, so it is not
		// guaranteed.
		String attr = "";
		Hashtable<String, String> ht = xml.getAttributes();
		Iterator it = ht.keySet().iterator();
		while (it.hasNext()){
			String name = (String) it.next();
			if (!name.equals("uuid") && !name.equals("belongsTo")){
				attr += ht.get(name) + "_";
			}
		}
		// Strips the trailing "_". An empty result stays "". A single "_" left by one empty value
		// is kept.
		if (attr.length() > 1){
			attr = attr.substring(0, attr.length()-1);
		}
		return attr;
	}

	/**
	 * Adds all fields to the UI.
	 * Has to be called at the beginning for setting up the UI and wheneve all the map is set up for uiMap.
	 */
	public void addFieldsToUI(){
		// add fields (in uiMap) to window	
		uiIt = uiMap.keySet().iterator();
		// add first amount of fields
		this.addRemainingFields(); // a convenient trick to add the right amount of fields for the first page
	}

	/**
	 * Resets uiIt to the first entry and redraws page one. Any later edit to uiMap invalidates
	 * uiIt, so all fields must be generated before addFieldsToUI is called.
	 */
	private void startOverFields() {
		// sets the iterator back to start
		this.addFieldsToUI(); // convenience fix
	}

	/**
	 * Add remaining fields to the UI that haven't been added yet.
	 * Remaining fields is determined by the iterator.
	 */
	private void addRemainingFields() {
		// add remaining fields
		int maxShowFields = fieldsPerPage;
		
		// Each page rebuilds the panel from scratch, so the previous page's fields and buttons
		// disappear.
		this.removeAll(mainPanel);
		
		// Adds up to fieldsPerPage label/component pairs, continuing from wherever uiIt stopped.
		// With fieldsPerPage <= 0 no fields are added.
		while (maxShowFields > 0){
			
			if (uiIt.hasNext()){
				Object[] o = (Object[]) uiMap.get(uiIt.next());
				this.add(mainPanel, o[0]);
				this.add(mainPanel, o[1]);
				maxShowFields--;
			}
			else {
				break;
			}
		}
		
		// determine which button does what according to the position in iterator (if it's where we are, then it's the last button)
		if (this.uiIt.hasNext()){ // in middle
			Object[] o = this.createNextButton();
			// remove/add buttons

			this.buttonset = o;
			
			this.add(mainPanel, o[0]);
			this.add(mainPanel, o[1]);
		}
		else { // at end
			Object[] o = this.createDoneButton();
			// remove/add buttons
			
			this.buttonset = o;
			
			this.add(mainPanel, o[0]);
			this.add(mainPanel, o[1]);
		}
	}

	/**
	 * Generates the fields to display.
	 * @param uid is the uid by which the component is addressable in the uiMap
	 * @param entries is the entries in the combobox
	 * @param isOptional
	 * @param remote
	 * @param xpath
	 */
	public void generateFields(String uid, String entries, boolean isOptional, boolean remote, String xpath){
		// The uid is expected to look like "<type>_<label>". The prefix picks the widget and the
		// remainder becomes the label text.
		String fieldAndLabel[] = MobileDeviceInitService.split2(uid, "_");
		String fieldType = fieldAndLabel[0],
			   labelText = fieldAndLabel[1];
		
		if (!isOptional){
			// The trailing REQUIRED_MARKER is the only thing that makes checkRequiredFields treat
			// a field as required.
			labelText += REQUIRED_MARKER;
		}
		
		if (fieldType.equals("combobox")){
			if (remote == true){
				// 1. We register the combobox where we will add the items later
				// 2. We put a corresponding callback handler into the idSubscriptionMap with the idSubscription as Key, so we can later add items into this combobox
				// 3. We send a registration request/notification to the ContextRoutingService 
				String idSubscription = new UUID().toString();
				this.uiMap.put(uid, this.createComboBox(entries, uid, labelText)); // we put it in, but don't put any RemoteFile in this list, since its empty... maybe forever if there aren't any
				this.idSubscriptionMap.put(idSubscription, new Object[]{uid, entries});
				// The map entries must exist before subscribing, because queryUpdate looks them up
				// and may be called back during this call.
				this.cbx_callRemoteSubscription(xpath, idSubscription); // do this after we have put the entry in the hashmap
			}
			else {
				// executed if none of the entries in the combobox is remote
				String[] choices = Utils.stringtoArray(entries, ",");
				this.uiMap.put(uid, this.createComboBox(uid, labelText, choices));
			}
		}
		else if (fieldType.equals("checkbox")){
			// checkboxes are not supported
		}
		else {
			this.uiMap.put(uid, this.createTextField(entries, uid, labelText));
		}
		
	}

	/**
	 * Calls and registers a remote subscription for the given xpath query and key
	 * @param xpath
	 * @param key
	 */
	private void cbx_callRemoteSubscription(String xpath, String key){
		
		// make request to remote
		try {
			ContextRoutingService crs = ContextRoutingService.getInstance();
			crs.findSubscriptionDestination(xpath, key, this);
			
		} catch (Exception e) {
			logger.error("The list of remote data requested could not be fetched, because of faulty xpath: '" + xpath + "'");
		}
	}

	/**
	 * Creates a label and a textfield
	 * @param text
	 * @param name
	 * @param labelText
	 */
	private Object[] createTextField(String text, String name, String labelText) {
		Object textfield = this.create("textfield");
		this.setString(textfield, "name", name);
		this.setString(textfield, "text", text);
		// label
		Object label = this.createLabel(labelText);
		return new Object[]{label, textfield};
	}
	
	/**
	 * Returns the two buttons "next" and "cancel".
	 * @return
	 */
	private Object[] createStdButtons() {
		return new Object[]{
				createButton(NEXT, "next()"),
				createButton("Cancel", "cancel()")
				};
	}
	
	/**
	 * Creates a button with the given label and event method
	 * @param label
	 * @param onclick
	 * @return
	 */
	private Object createButton(String label, String onclick) {
		Object button = this.create("button");
		this.setString(button, "text", label);
		// The handler method is looked up by name on this object, so the onclick strings must
		// match the public methods next(), done(), prev() and cancel().
		this.setMethod(button, "action", onclick, mainPanel, this);
		return button;
	}

	private Object[] createDoneButton() {
		return new Object[]{this.createLabel(""), this.createButton(DONE, "done()")}; 
	}
	private Object[] createNextButton() {
		return new Object[]{this.createLabel(""), this.createButton(NEXT, "next()")}; 
	}
	private Object[] createPrevButton() {
		return new Object[]{this.createLabel(""), this.createButton(PREV, "prev()")}; 
	}
	

	private boolean checkRequiredFields() {
		// go through fields, if field is denoted as required ('REQUIRED_MARKER'), then go through it and check if its empty
		Iterator it = uiMap.values().iterator();
		
		// Stops at the first empty required field and swaps in Prev plus red "Required:" labels.
		// Prev restarts from page one so the user can fill the field in.
		while (it.hasNext()){
			Object[] thefield = (Object[]) it.next();
			if (thefield != null && thefield.length >= 2){
				if (this.isOfType(thefield[0], "label")){
					Object thefieldlabel = thefield[0];
					String s = this.getString(thefieldlabel, "text");
					if (s.endsWith(REQUIRED_MARKER)){
						// check if value non-empty
						String value = getValueFromField(thefield[1]);
						// Comboboxes with no selection return "" from getValueFromField, so they
						// count as empty.
						if (value.equals("")){
							this.switchCurrentButton(this.createPrevButton());
							this.add(mainPanel, this.createLabel("Required:"));
							this.add(mainPanel, this.createLabel(s, Color.red));
							return false;
						}
					}
				}
			}
		}
		
		return true; // return true if all required fields have values
	}
	
	/**
	 * Switch the Buttons, by unloading the current buttonset.
	 * @param buttonl is a buttonset consisting of two elements, a label and a button
	 */
	private void switchCurrentButton(Object[] buttonl) {
		// remove old buttonset
		this.remove(this.buttonset[0]);
		this.remove(this.buttonset[1]);
		// add new buttonset
		this.buttonset = buttonl;
		this.add(mainPanel, this.buttonset[0]);
		this.add(mainPanel, this.buttonset[1]);
		this.repaint();
	}

	/**
	 * Called when done button pressed 
	 */
	public void done(){
		// check if all required fields filled (with input)
			// if not then
			// 1. replace the buttons by a "prev" button
			// 2. display red labels after last button with "Required:" and the missing field
		
		if (!cancelled && !this.checkRequiredFields()){
			return;
		}
		
		// now pass on the result
		this.SIGNAL_RESULT();	
		// and show next UI
		this.SIGNAL_UI();
		
		// unregister the subscriptions to ContextRoutingService
		if (this.idSubscriptionMap.size() > 0){
			// Subscriptions are removed but the map is not cleared. Each removal failure is logged
			// and the loop continues.
			Iterator it = this.idSubscriptionMap.keySet().iterator();
			while (it.hasNext()){
				String idSubscription = (String) it.next();
				try {
					ContextRoutingService.getInstance().removeSubscriptionDestination(idSubscription);
				} catch (Exception e) {
					logger.error("Could not remove subscription for remote data fetch");
				}	
			}
		}
	}
	
	/**
	 * Called when next button pressed
	 */
	public void next(){
		this.addRemainingFields();
	}

	/**
	 * Called when prev button pressed
	 */
	public void prev(){
		this.startOverFields();
	}
	
	/**
	 * Called when cancel button pressed
	 */
	public void cancel(){
		// Cancel skips the required-field check; the fields are passed on as they stand.
		cancelled = true;
		this.done();
	}
	
	private int getSelectedToObject(Object h, Object obj){
		Object[] o = this.getItems(h);
		if (o == null || obj == null){
			return -1;
		}
		
		for (int i=0; i<o.length; i++){
			// Matches by the "name" property, which holds the value (uuid or choice string), not
			// the displayed text.
			if (this.getString(o[i], "name").equals(this.getString(obj, "name"))){
				return i;
			}
		}
		
		return -1;
	}
	
	private Object createChoice(Object combobox, String value, String label){
		Object choice = this.create("choice");
		this.setString(choice, "name", value);
		this.setString(choice, "text", label);
		// An index of -1 appends the choice at the end of the combobox.
		this.add(combobox, choice, -1);
		return choice;
	}
	
	/**
	 * 
	 * @param defaultValue is not used
	 * @param name is the name of the combobox
	 * @param labelText is the text to be put into the label
	 * @return
	 */
	private Object[] createComboBox(String defaultValue, String name, String labelText) {
		Object label = this.createLabel(labelText);
		Object combobox = this.create("combobox");
		this.setString(combobox, "name", name);
		this.setBoolean(combobox ,"editable", false);
		return new Object[]{label, combobox};
	}
	
	/**
	 * 
	 * @param name is the name of the combobox
	 * @param labelText is the text to be put into the label
	 * @param choices are the entries of the combobox
	 * @return
	 */
	private Object[] createComboBox(String name, String labelText, String[] choices) {
		Object label = this.createLabel(labelText);
		// create combo box widget
		Object combobox = this.create("combobox");
		this.setString(combobox, "name", name);
		this.setBoolean(combobox ,"editable", false);
		
		// create choice elements
		for (int i=0; i<choices.length; i++){
			this.createChoice(combobox, choices[i], choices[i]); 
		}
		
		return new Object[]{label, combobox};
	}

	private Object createLabel(String text){
		Object label = this.create("label");
		this.setString(label, "text", text);
		this.setChoice(label, "alignment", "right");
		return label;
	}
	
	private Object createLabel(String text, Color color){
		Object label = this.create("label");
		this.setString(label, "text", text);
		this.setChoice(label, "alignment", "right");
		this.setColor(label, "foreground", color);
		return label;
	}

	/**
	 * @return fieldsPerPage
	 */
	public int getFieldsPerPage() {
		return fieldsPerPage;
	}

	public void getUIAccess() {
		this.WAIT_UI();
	}

	/**
	 * @param fieldsPerPage
	 */
	public void setFieldsPerPage(int fieldsPerPage) {
		this.fieldsPerPage = fieldsPerPage;
	}

	/**
	 * @return uiMap
	 */
	public Map getUiMap() {
		return uiMap;
	}

	/**
	 * 
	 * @param o is the field to get the value from
	 * @return
	 */
	public String getValueFromField(Object o) {
		if (this.isOfType(o, "textfield")){
			return this.getString(o, "text");
		}
		else if (this.isOfType(o, "combobox")){
			return this.getSelectedItem(o) != null ?
					getString(this.getSelectedItem(o), "name") : "";
		}
		return "";
	}

	/**
	 * is a blocking call
	 */
	public void waitForResult() {
		this.WAIT_RESULT();
	}	
	
	private boolean isOfType(Object o, String typeS){
		Object[] ol;
		try {
			// Widgets here are handled as Object arrays whose index 1 holds the class name string.
			// Anything else is treated as not matching.
			ol = (Object[]) o;
		} catch (Exception e) {
			return false; // if we can't convert it, its definitely not what we are looking for
		}
		if (ol.length < 2) return false;
		
		if (ol[1].equals(typeS)){
			return true;
		}
		
		return false;
	}
	
	/* ========== thread synch stuff below ========== */
	
	// UI dispatcher wait/signal
	/**
	 * Wait for UI to be available again
	 */
	private synchronized void WAIT_UI(){
		// tokenUI and tokenResult are static, so the counts are shared by every instance, but
		// wait()/notify() use this instance's monitor. A thread waiting on one instance is only
		// woken by a signal on that same instance.
		while (tokenUI == 0){
			try { wait(); } catch (InterruptedException e) {}
		}
		// tokenUI starts at 1, so the first getUIAccess call passes without blocking. Later
		// callers block until done() calls SIGNAL_UI.
		tokenUI--;
	}

	// Result tokens
	/**
	 * Wait for UI to return result
	 */
	private synchronized void WAIT_RESULT(){
		// Counting handshake: each SIGNAL_RESULT adds one token and each WAIT_RESULT takes one. A
		// signal sent before the wait is not lost, because the loop sees the count above zero and
		// returns at once.
		while (this.tokenResult == 0){
			try { wait(); } catch (InterruptedException e) {}
		}
		this.tokenResult--;
	}
	/**
	 * Signal that UI result was returned
	 */
	private synchronized void SIGNAL_RESULT(){
		this.tokenResult++;
		notify();	
	}
	/**
	 * Signal to UI to be available again
	 */
	private synchronized void SIGNAL_UI(){
		this.tokenUI++;
		notify();	
	}
}
