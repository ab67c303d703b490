package com.torrazo.ibolt.commons.logging;

import java.util.Hashtable;

/**
 * This class is used to store contextual data (BP, flow and step names,
 * their ids, and the FSID) that can be attached to log messages.
 * The data is kept in a single static map shared by all threads.
 */
public class LogContext {

  // the names of the key fields of the data map
  private static final String BP       = "BP";
  private static final String FLOW     = "FLOW";
  private static final String STEP     = "STEP";
  private static final String BP_ID    = "BP_ID";
  private static final String FLOW_ID  = "FLOW_ID";
  private static final String STEP_ID  = "STEP_ID";
  private static final String PARAM_FSID = "FSID";

  
  
  
  /**
   * Hashtable synchronizes each single call, but the multi-key updates below are not one atomic
   * step, so a concurrent reader can see a mix.
   */
  private static Hashtable<String, String> ThreadHashTable = new Hashtable<String, String>();
  
  /***
   * Sets context path (BP, Flow, Step)
   * 
   * @param bp
   * @param flow
   * @param step
   */
  public static void setPath(String bp, String flow, String step)
  {
    // trim any none relevant spaces
    if( bp!=null )
      bp = bp.trim();
    if( flow!=null )
      flow = flow.trim();
    if( step!=null )
      step = step.trim();

    // A null argument removes its key. An empty or blank value is stored as an empty string.
    if( bp!=null ) ThreadHashTable.put(BP, bp); else ThreadHashTable.remove(BP);
    if( flow!=null ) ThreadHashTable.put(FLOW, flow); else ThreadHashTable.remove(FLOW);
    if( step!=null ) ThreadHashTable.put(STEP, step); else ThreadHashTable.remove(STEP);
  }
  
  /***
   * Sets context path (BP_ID, Flow_ID, Step_ID)
   * 
   * @param bpId
   * @param flowId
   * @param stepId
   */
  public static void setPath(long bpId, long flowId, long stepId)
  {
    // All three ids are always stored; there is no way to remove them here except clearPath.
    ThreadHashTable.put(BP_ID, String.valueOf(bpId));
    ThreadHashTable.put(FLOW_ID, String.valueOf(flowId));
    ThreadHashTable.put(STEP_ID, String.valueOf(stepId));
  }
  
  /***
   * Clears context path (BP, Flow, Step and their ids)
   */
  public static void clearPath() {
    // The FSID is left in place; clearFsid removes it.
    ThreadHashTable.remove(BP);
    ThreadHashTable.remove(FLOW);
    ThreadHashTable.remove(STEP);
    ThreadHashTable.remove(BP_ID);
    ThreadHashTable.remove(FLOW_ID);
    ThreadHashTable.remove(STEP_ID);
  }

  /***
   * Clears FSID 
   */
  public static void clearFsid() {
    ThreadHashTable.remove(PARAM_FSID);
  }

  /***
   * Sets Step context
   * 
   * @param step
   */
  public static void setStep(String step)
  {
    // trim any none relevant spaces
    if( step!=null )
      step = step.trim();

    // Only STEP changes; BP and FLOW keep their current values.
    if( step!=null ) ThreadHashTable.put(STEP, step); else ThreadHashTable.remove(STEP);
  }

  /***
   * Sets Step context
   * 
   * @param stepId
   */
  public static void setStep(long stepId)
  {
    // Only STEP_ID changes.
    ThreadHashTable.put(STEP_ID, String.valueOf(stepId));
  }

  
  /***
   * Returns formatted path
   * 
   * @return
   */
  public static String getPathByName()
  {
    String bp   = ThreadHashTable.get(BP);
    String flow = ThreadHashTable.get(FLOW);
    String step = ThreadHashTable.get(STEP);
    
    // Returns null only when all three are missing. A partial path prints "null" in the gaps, e.g.
    // "Orders:null:Read".
    if( bp==null && flow==null && step==null )
      return null;
    
    return String.format("%s:%s:%s", bp, flow, step);
  }

  /***
   * Returns formatted path
   * 
   * @return
   */
  public static String getPathById()
  {
    String bp   = ThreadHashTable.get(BP_ID);
    String flow = ThreadHashTable.get(FLOW_ID);
    String step = ThreadHashTable.get(STEP_ID);

    if( bp==null && flow==null && step==null )
      return null;
    
    // For ids 5, 12 and 3 this gives "BP5:F12:S3".
    return String.format("BP%s:F%s:S%s", bp, flow, step);
  }

  /***
   * Sets FSID
   * 
   * @param bpName
   * @param bpId
   */
  public static void setFsid(String bpName, String bpId)
  {
    // trim any none relevant spaces
    if( bpName!=null )
      bpName = bpName.trim();
    if( bpId!=null )
      bpId = bpId.trim();
    
    // A null part is formatted as "null", e.g. ("Orders", null) gives "Orders:null".
    ThreadHashTable.put(PARAM_FSID, String.format("%s:%s", bpName, bpId));
  }
  
  /***
   * Returns the FSID
   * @return
   */
  public static String getFsid()
  {
    return ThreadHashTable.get(PARAM_FSID);
  }
}
