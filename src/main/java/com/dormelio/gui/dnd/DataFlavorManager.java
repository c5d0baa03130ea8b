package com.dormelio.gui.dnd;

import com.dormelio.gui.GUIDebug;
import com.dormelio.util.Debug;

import java.awt.datatransfer.DataFlavor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Manages a map of DataFlavors to DropHelperInterface instances.
 * <p>
 * Description: Facilitate the transfer of data to a JVM from an external application via drag and drop.</p>
 */
public class DataFlavorManager
{
    private Map dataFlavors;
    private PriorityMap priorityMap;

    public DataFlavorManager()
    {
	dataFlavors = new HashMap();
	priorityMap = new PriorityMap(this);
    }

    public void setDataFlavorsMap(Map aMap)
    {
	dataFlavors = aMap;
    }

    public Map getDataFlavorsMap()
    {
	return dataFlavors;
    }

    public Set getDataFlavors()
    {
	return dataFlavors.keySet();
    }

    public Collection getDropHelpers()
    {
	return dataFlavors.values();
    }

    /**
     * The helper is always registered, but the flavor joins the priority order only when priority
     * is above zero.
     */
    public void addDataFlavor(DataFlavor df, DropHelperInterface dropHelper, int priority)
    {
	dataFlavors.put(df, dropHelper);
	
	if (priority > 0)
	{
	    PrioritizedDataFlavor pdf = 
		new PrioritizedDataFlavor(this, df.getMimeType(), df.getHumanPresentableName(), priority);
	    // Flavors with equal priority share one list and keep the order they were added in.
	    priorityMap.put(Integer.valueOf(priority), pdf);
	}
    }

    public void removeDataFlavor(DataFlavor dataFlavor)
    {
	dataFlavors.remove(dataFlavor);
	for (Iterator itr = priorityMap.values().iterator(); itr.hasNext(); ) {
	    List flavors = (List) itr.next();
	    flavors.removeAll(Collections.singleton(dataFlavor));
	    if (flavors.isEmpty()) {
		itr.remove();
	    }
	}
    }

    public DropHelperInterface getDropHelper(DataFlavor dataFlavor)
    {
	return (DropHelperInterface) dataFlavors.get(dataFlavor);
    }

    /**
     * Returns TRUE if the specified list contains data flavors which are supported by this {<code>DataFlavorManagr</code>.
     *
     * @param incomingDataFlavors flavors to check for support
     * @return TRUE if a supported flavor matching one of the incoming flavors was found; FALSE if not
     */
    public boolean isFlavorSupported(List incomingDataFlavors)
    {
	try {
	    for (Iterator itr = getDataFlavors().iterator(); itr.hasNext(); ) {

		DataFlavor df = (DataFlavor) itr.next();
		// Matching uses DataFlavor.equals, so the incoming list needs an equal flavor, not the
		// same instance.
		if (incomingDataFlavors.contains(df)) {
		    return true;
		}

	    }
	} catch (Exception ex) {
	    Debug.exception(this, "chooseBestFlavor", ex, true);
	    return false;
	}
	return false;
    }

    /**
     * chooses teh best DataFlavor from the list of incoming dataflavors that are ready.
     *
     * @param incomingDataFlavors DataFlavors from the incoming data.
     * @returns DataFlavor that is the best to use from the incoming flavors. If we can't find an exact match for what we know is good, return null to
     *          indicate no flavor was found.
     */
    public DataFlavor chooseBestFlavor(DataFlavor[] incomingDataFlavors)
    {
	// Returns null when nothing matches and also when any exception occurs.
	DataFlavor result = null;
	try {

	    // Use the priority map, if it has content.
	    if (priorityMap.isEmpty()) {
		
		// compare using the dataflavors directly.
		result = chooseBestFlavor(incomingDataFlavors, dataFlavors.keySet());
	    } else {
		// Keys are tried in ascending order, so priority 1 is tried before priority 5. Once any
		// prioritized flavor exists, flavors added with priority 0 or less are never chosen.
		List priorityKeys = priorityMap.getSortedKeys();

		for (Iterator itr = priorityKeys.iterator(); itr.hasNext(); ) {
		    Integer key = (Integer) itr.next();
		    
		    if (GUIDebug.DATA_FLAVORS.show())
		    {
			Debug.message(this, "chooseBestFlavor", "Processing flavours of priority " + key);
		    }

		    if ((result = chooseBestFlavor(incomingDataFlavors, (List) priorityMap.get(key))) != null) {
			break;
		    }
		}
	    }
	} catch (Exception ex) {
	    // Eat the exception
	    Debug.exception(this, "chooseBestFlavor", ex, true);
	}
	
	return result;
    }

    private DataFlavor chooseBestFlavor(DataFlavor[] incomingFlavors, Collection targetFlavors)
    {
	for (Iterator itr = targetFlavors.iterator(); itr.hasNext(); ) {
	    DataFlavor cur = (DataFlavor) itr.next();
	    
	    if (GUIDebug.DATA_FLAVORS.show())
	    {
		Debug.message(this, "chooseBestFlavor", 
		    "Checking incoming flavours for: " + cur.getMimeType() + " " + 
			cur.getHumanPresentableName());
	    }

	    for (int i = 0; i < incomingFlavors.length; i++) {
		if (cur.equals(incomingFlavors[ i ])) {
		    if (GUIDebug.DATA_FLAVORS.show())
		    {
			Debug.message(this, "chooseBestFlavor", 
			    "  *** matched at " + i + ": " + incomingFlavors[ i ]);
		    }
		    
		    // The incoming instance is returned. It equals the registered flavor, so getDropHelper
		    // still finds its helper.
		    return incomingFlavors[ i ];
		}
	    }
	}

	return null;
    }

    
    /**
     * Built from a registered flavor's MIME type and name, so it can match the same incoming
     * flavors as that flavor.
     */
    static class PrioritizedDataFlavor extends DataFlavor
    {
	private final DataFlavorManager manager;
	private int priority;
	
	public PrioritizedDataFlavor(DataFlavorManager manager, String mimeType,
	    String humanPresentableName, int priority)
	{
	    super(mimeType, humanPresentableName);
	    this.manager=manager;
	    this.priority = priority;
	}
	
	public int getPriority()
	{
	    return priority;
	}
	
	public void setPriority(int priority)
	{
	    this.priority = priority;
	}
    }
    
    private static class PriorityMap extends HashMap
    {
	private final DataFlavorManager manager;
	
	private PriorityMap(DataFlavorManager manager)
	{
	    this.manager = manager;
	}
	
	public Object put(Object key, Object value)
	{
	    // Any other key or value type is ignored, and null is returned.
	    if (key instanceof Integer && value instanceof DataFlavorManager.PrioritizedDataFlavor)
	    {
		List listToAddTo = (List)get(key);
		if (listToAddTo == null)
		{
		    listToAddTo = new ArrayList();
		}
		listToAddTo.add(value);
		return super.put(key, listToAddTo);
	    }
	    else
	    {
		return null;
	    }
	}

	/**
	 * Returns a sorted copy because the map itself keeps no order.
	 */
	public List getSortedKeys()
	{
	    List toSort = new ArrayList(keySet());
	    Collections.sort(toSort);
	    return toSort;
	}
    }
}
