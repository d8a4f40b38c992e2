/*
 * Keeps the client's in-memory job list and mirrors each job into a record store under a key made
 * of a prefix plus the job id. Server responses enter through processDelta, which sends each child
 * node to handleNewJob, handleUpdate or handleDelete, or merges it into the confirmation node,
 * then reports the stored byte size and notifies list listeners. retrieveJobs rebuilds the list
 * from the store; init() calls it only while the list is null, and initDataPersistence must run
 * first because it alone assigns the record manager. List access is synchronized on the singleton,
 * while listeners use a separate static mutex.
 */
package com.fenvovel.tnt.job;

import com.fenvovel.tnt.datatypes.TxNode;
import com.fenvovel.tnt.event.Event;
import com.fenvovel.tnt.event.EventHandler;
import com.fenvovel.tnt.event.EventHandlerBase;
import com.fenvovel.tnt.framework.IDataManager;
import com.fenvovel.tnt.framework.IRecordManager;
import com.fenvovel.tnt.framework.Persistence;
import com.fenvovel.tnt.log.Logger;
import com.fenvovel.tnt.tntserverproxy.ConfirmationManager;
import com.fenvovel.tnt.tntserverproxy.Proxy;
import com.fenvovel.tnt.util.TimeUtil;

import java.util.Vector;

public class JobManager {

    public static final String                       SELECT_JOB_ID = "SELECT_JOB";

    public static final String                       SELECT_JOB_TP = "SELECT_JOB_TEMPLATE";

    public static final String                       REJECT_RESON  = "REJECT_RESON";

    /**
     * Guards jobListListener on its own, so adding or removing listeners does not need the manager
     * lock.
     */
    private static Object                            jobListListenerMutex            = new Object();

    /**
     * Node type (value 0) that processDelta treats as a job confirmation rather than a job change.
     */
    public static final byte                         MSG_CONFIRMATION_JOBS  = 92;

    public static final byte                         JOB_DATA_SIZE          = 10;

    /**
     * Per-form message stored in a form-status book: "0" while the free form is unsent and "1"
     * once updateJobFormStatus marks it.
     */
    static final String                              FORM_NO_SUBMITED       = "0";

    static final String                              FORM_SUBMITED          = "1";

    public static final String                       loginfo                = "JobManager";

    /**
     * Record-key prefix that getJobKey prepends to a job id; it stays null until
     * initDataPersistence sets it.
     */
    private static String                       KEY_JOB_DATA;
    
    /**
     * Null until retrieveJobs builds it and null again after cleanUp. getJobList, handleNewJob,
     * addClientJob and isOtherJobRunnig iterate it without a null check, so they need init()
     * first.
     */
    private Vector<Job>                              jobList;

    private Vector<JobListListener>                  jobListListener = null;

    private static final JobManager                  manager         = new JobManager();

    private Persistence                              templatePersistence;

    /**
     * Confirmation nodes, matched on value 1. It is loaded from ConfirmationManager by
     * retrieveJobs when null and grown by processDelta.
     */
    private TxNode                                   jobConfirmationNode;

    private Persistence                              jobFormStatusPersistence;

    /**
     * Value 2 of the latest delta response, or 0 when the response has fewer than three values; it
     * is passed to JobUtil.isJobExpired.
     */
    private byte                                     moreJobs;

    /**
     * Root of the form-status books: one child per job, with the job id as value 0 and one message
     * per free form.
     */
    private TxNode                                   jobFormStatus;

    /**
     * Static and shared by the whole class; it is assigned only in initDataPersistence.
     */
    static IRecordManager                   jobRecordManager;

    private JobManager() {

        // A null list is what makes init() load jobs from the record store.
        jobList = null;
        templatePersistence = new Persistence();
        jobFormStatusPersistence = new Persistence();
    }

    /**
     * Wipes form status and every stored job record, then rebuilds jobList through retrieveJobs
     * from whatever the store still holds.
     */
    public void removeAll(){
    	clearFormStatus();
    	jobRecordManager.removeAll();
    	updateNewJobAmount();
    }
    
    public static JobManager getInstance() {

        return manager;
    }

    public static void initDataPersistence(IRecordManager dm,String keyJobData){
    KEY_JOB_DATA=keyJobData;
    	jobRecordManager = dm;
    
    }
    
    /**
     * Loads form status into memory right away; templates are read from their persistence each
     * time getJobTemplate is called.
     */
    public void init(IDataManager dm, String recordKeyTemplate, String recordKeyJobFormStatus) {

        templatePersistence.init(dm, recordKeyTemplate);
        jobFormStatusPersistence.init(dm, recordKeyJobFormStatus);
        jobFormStatus = jobFormStatusPersistence.load();

    }

    public void clearFormStatus() {

        jobFormStatusPersistence.remove();
        // Reloads after removing the record so jobFormStatus matches the store instead of keeping
        // the old books.
        jobFormStatus = jobFormStatusPersistence.load();
    }

    /** *************************job list***************************** */

    /**
     * this method should be called from UI when display job list
     * 
     * @param listener
     */
    public void addJobListListener(JobListListener listener) {

        synchronized (jobListListenerMutex) {
            if (jobListListener == null) {
                jobListListener = new Vector<JobListListener>();
            }
            jobListListener.addElement(listener);
        }
    }

    /**
     * this method should be called when leaving job list UI
     * 
     * @param listener
     */
    public void removeJobListListener(JobListListener listener) {

        synchronized (jobListListenerMutex) {
            if (jobListListener != null) {
                jobListListener.removeElement(listener);
            }
        }
    }

    /**
     * Called from processDelta while the manager lock is held, so listeners run on that thread
     * inside the lock. The listener mutex is held while they run.
     */
    private void JobListUpdated() {

        synchronized (jobListListenerMutex) {
            if (jobListListener != null) {
                for (int i = 0; i < jobListListener.size(); i++) {
                    // size() is re-read on each pass, and the mutex blocks add and remove while
                    // listeners run.
                    jobListListener.elementAt(i).updateList();
                }
            }
        }

    }

    /**
     * Expired jobs are dropped first, which also deletes their records and raises expire events.
     * The shared list is then sorted in place and returned as a shallow copy, so callers can
     * iterate without the lock while still holding the same Job objects.
     */
    public synchronized Vector<Job> getJobList() {

        checkExpireJob();

        JobUtil.sortList(jobList);
        Vector<Job> jobs = new Vector<Job>();
        for (int i = 0; i < jobList.size(); i++) {
            jobs.addElement(jobList.elementAt(i));
        }
        return jobs;
    }

    /**
     * Loads only once; later calls do nothing until cleanUp sets the list back to null.
     */
    public void init() {

        if (jobList == null) {
            retrieveJobs(false);
        }
    }

    /**
     * Clears memory only; stored records stay, so the next init() reloads them.
     */
    public void cleanUp() {

		jobList = null;
		synchronized (jobListListenerMutex) {
			jobListListener = null;
		}
		jobConfirmationNode = null;
		moreJobs = 0;        
    }

    /**
     * Returns counts of {new, updated, deleted}. Children typed 1, 2 and 3 (a new job with status
     * number 23, an update for an unknown id, and a delete for a known id) give 23/10=2<6, so the
     * result is {1,0,1}. Node types not handled by the switch are ignored.
     */
    public int[] processDelta(TxNode response) {

        synchronized (this) {

            int[] update = new int[3];
            update[0] = 0;
            update[1] = 0;
            update[2] = 0;
            if (response != null) {

                if (response.getValuesCount() < 3) {
                    moreJobs = 0;
                } else {
                    moreJobs = (byte) response.valueAt(2);
                }
                if (response.childrenSize() != 0) {

                    boolean jobUpdated = false;

                    for (int j = 0; j < response.childrenSize(); j++) {
                        TxNode node = response.childAt(j);
                        byte nodeType = (byte) node.valueAt(0);
                        switch (nodeType) {
                        case 1: // new job
                            if (handleNewJob(node)) {
                                jobUpdated = true;
                                update[0]++;
                            }
                            break;
                        case 2: // job update
                            if (handleUpdate(node)) {
                                jobUpdated = true;
                                update[1]++;
                            }
                            break;
                        case 3: // job delete
                            if (handleDelete(node)) {
                                jobUpdated = true;
                                update[2]++;
                            }
                            break;
                        // A confirmation is appended only when no existing child has the same
                        // value 1, but the node is set and stored on every confirmation message.
                        case MSG_CONFIRMATION_JOBS:
                            if(jobConfirmationNode!=null)
                            {
                                int size = jobConfirmationNode.childrenSize();
                                int index=-1;
                                for (int i = 0; i < size; i++) {
                                    if (jobConfirmationNode.childAt(i).valueAt(1) == node.valueAt(1)) {
                                        index=i;
                                        break;
                                    }
                                }
                                if(index==-1)
                                    jobConfirmationNode.addChild(node);
                            }
                            else
                            {
                                jobConfirmationNode=new TxNode();                                
                                jobConfirmationNode.addChild(node);                                                                
                            }            
                            ConfirmationManager.getInstance().setConfirmationJobs(jobConfirmationNode);
                            ConfirmationManager.getInstance().storeConfirmationJobs();
                       }
                    }

                    // Set only by handler return values. A new-job node whose status is 6 or more
                    // is still stored but does not trigger the size report or the listeners, and
                    // neither do confirmation-only responses.
                    if (jobUpdated) {
                        updateJobByteSize(jobRecordManager.getTotalSize());
                        JobListUpdated();
                    }
                }
            }
            return update;
        }
    }

    /**
     * Copies the template by serializing and parsing it, so the template itself is not changed.
     * Returns null when jobTemplate is null. The resulting messages are customer, jobName and the
     * template's schedule.
     */
    public TxNode createNewJob(TxNode jobTemplate, String customer, String jobName, String schedule) {

        TxNode jobNode = null;

        if (jobTemplate != null) {
            try {
                byte[] bytes = TxNode.toByteArray(jobTemplate);
                jobNode = TxNode.fromByteArray(bytes, 0);
                // The schedule argument is replaced by the template's third message, so the value
                // the caller passes is never used.
                schedule = jobNode.msgAt(2);
                jobNode.removeAllMsgs();
            } catch (Exception e) {

                e.printStackTrace();
            }

            jobNode.addMsg(customer);
            jobNode.addMsg(jobName);

            jobNode.addMsg(schedule);
        }
        return jobNode;
    }

    /**
     * check if expired job exist, if so remove it from job list and remove it from persistence as well
     */
    private synchronized void checkExpireJob() {

        // Called with the manager lock held, from getJobList and retrieveJobs.
        if (jobList != null) {
            for (int i = 0; i < jobList.size(); i++) {
                Job currentJob = jobList.elementAt(i);
                if (JobUtil.isJobExpired(currentJob, moreJobs)) { // if expired
                    jobList.removeElementAt(i);
                    jobRecordManager.remove(getJobKey(currentJob.getId())); // remove from
                                                                // persistence
                    i--;

                    // add app event for removing job
                    addJobEvent(EventHandlerBase.EVENT_JOB_EXPIRE, currentJob, null, currentJob.getId(), null);
                }
            }
        }

    }

    /**
     * The status is the status number divided by 10, so 47 gives 4. Below 6 it becomes 1 when the
     * accept/reject flag is 1 and 2 otherwise; 63 stays 6. Returns true for any status below 6,
     * even when the id already exists and the job only replaces the stored one.
     */
    public boolean handleNewJob(TxNode node) {

        boolean bNew = false;
        Job newJob = new Job(node);

        int jobIndex = findJobsIndex(newJob.getId());
        long statusNum = newJob.getStatusNumber();
        long status = statusNum / 10;

        if (status < 6) {
            bNew = true;
        }

        if (jobIndex == -1) { // the node dont existed
            if (status < 6) { // we need do it...
                if (newJob.getIsAcceptReject() == 1) {
                    status = 1;
                } else {
                    status = 2;
                }
            }
            newJob.setStatus(status);

            long newJobScheduledTime = newJob.getScheduledTime();
            int i = 0;
            // Finds the first job whose scheduled time is -1 or later than the new one. With times
            // [100, 300, -1], a new 200 stops at index 1; if none matches, i equals size and the
            // job is appended.
            for (; i < jobList.size(); i++) {
                Job currentJob = jobList.elementAt(i);

                long currentJobScheduledTime = currentJob.getScheduledTime();
                if (currentJobScheduledTime == -1 || currentJobScheduledTime > newJobScheduledTime) {
                    // insert current newJob in current position
                    break;
                }
            }// for

            if(jobList.size()==0){
                jobList.addElement(newJob);
            }else{
                jobList.insertElementAt(newJob, i);
            }

	        // add app event for new job
            long oldS = statusNum / 10;
            // Received events fire only for raw statuses 0 to 3, since 4 and 5 are excluded.
            if(oldS < 6  && oldS != 4 && oldS != 5)
            addJobEvent(EventHandlerBase.EVENT_JOB_RECEIVED, newJob, null, newJob.getId(), null);

            saveJobToRms(newJob);
        } else {
            // this node has exist ,we have to update it
            int index = findJobsIndex(newJob.getId());
            // An existing job keeps its positive read and complete times and its own status, not
            // the one the server sent.
            Job currentJob = jobList.elementAt(index);

            long readTime = currentJob.getReadTime();
            if (readTime > 0) {
                newJob.setReadTime(readTime);
            }
            long compleTime = currentJob.getCompleteTime();
            if (compleTime > 0) {
                newJob.setCompleteTime(compleTime);
            }
            newJob.setUpdated(true);
            jobList.setElementAt(newJob, index);
            newJob.setStatus(currentJob.getStatus());
            saveJobToRms(newJob);

        }
        return bNew;

    }

    /**
     * Only ids already in the list are handled. Unlike the new-job path, the server's status
     * (remapped below 6) replaces the local one, and a received event always fires.
     */
    private boolean handleUpdate(TxNode node) {

        boolean bUpdate = false;
        Job newJob = new Job(node);
        int jobIndex = findJobsIndex(newJob.getId());
        if (jobIndex != -1) {
            long node_status_number = newJob.getStatusNumber();
            long status = node_status_number / 10;

            if (status < 6) { // we need do it...
                if (newJob.getIsAcceptReject() == 1) {
                    status = 1;
                } else {
                    status = 2;
                }
            }
            newJob.setStatus(status);
            Job currentJob = jobList.elementAt(jobIndex);
            long readTime = currentJob.getReadTime();
            if (readTime > 0) {
                newJob.setReadTime(readTime);
            }
            long compleTime = currentJob.getCompleteTime();
            if (compleTime > 0) {
                newJob.setCompleteTime(compleTime);
            }
            newJob.setUpdated(true);
            jobList.setElementAt(newJob, jobIndex);

	        // add app event for job update status
            addJobEvent(EventHandlerBase.EVENT_JOB_RECEIVED, newJob, null, newJob.getId(), null);

            saveJobToRms(newJob);
            bUpdate = true;
        }
        return bUpdate;

    }

    /**
     * The job is flagged isExpiredByServer before it is removed and passed to the received event.
     * Its stored record is then deleted.
     */
    private boolean handleDelete(TxNode node) {

        boolean bDelete = false;

        // we only need the jobId value of delet node
        long jobId = node.valueAt(1);
        int index = findJobsIndex(jobId);

        if (index != -1) {
            Job currentJob = jobList.elementAt(index);
            currentJob.isExpiredByServer = true;
            jobList.removeElementAt(index);

	        // add app event for job update status
            addJobEvent(EventHandlerBase.EVENT_JOB_RECEIVED, currentJob, null, currentJob.getId(), null);

            jobRecordManager.remove(getJobKey(currentJob.getId()));
            bDelete = true;
        }
        return bDelete;
    }

    private void updateJobByteSize(int bytes) {

        Proxy.getInstance().setJobsSize(bytes);
    }

    /**
     * Searches from the end, so with duplicate ids the last match wins. Returns -1 both when the
     * list is null and when no job matches.
     */
    public synchronized int findJobsIndex(long jobId) {

        if (jobList != null) {
	        // search from the end of the list
	        for(int i = jobList.size() - 1; i >= 0;i--) {
       
                Job currentJob = jobList.elementAt(i);
                if (currentJob.getId() == jobId) {
                    return i;
                }
            }
            return -1;
        }
        return -1;
    }

    /**
     * Value 2 equal to 1 means templates are sorted and saved; any other status deletes the stored
     * templates.
     */
    public void processReciveTemplates(TxNode newTemplate) {

        byte status = (byte) newTemplate.valueAt(2);

        if (status == 1) {
            JobUtil.sortJobTemplates(newTemplate);
            templatePersistence.save(newTemplate);
        } else {
            templatePersistence.remove();
        }
    }

    /**
     * Removes the first confirmation whose value 1 equals the message's value 1, and stores the
     * set only when something was removed. Does nothing while no confirmation node exists.
     */
    public void processJobConfirmations(TxNode msg) {
        if(jobConfirmationNode!=null)
        {
        int size = jobConfirmationNode.childrenSize();
        int index=-1;
        for(int i=0;i<size;i++)
        {
            TxNode node=jobConfirmationNode.childAt(i);
            long id=node.valueAt(1);            
            long jId=msg.valueAt(1);
            if(id==jId)
            {
                index=i;
                break;
            }
        }
        if(index!=-1)
        {
        jobConfirmationNode.removeChildAt(index);
        ConfirmationManager.getInstance().setConfirmationJobs(jobConfirmationNode);
        ConfirmationManager.getInstance().storeConfirmationJobs();
        }        
        }     
    }

    /**
     * Replaces the list entry that has the same id and persists it. Returns false when the id is
     * not in the list.
     */
    public synchronized boolean updateJobStatus(Job newJob) {
        boolean bRet = false;

        int index = findJobsIndex(newJob.getId());
        if (index >= 0 && index < jobList.size()) {
            jobList.setElementAt(newJob, index);
            saveJobToRms(newJob);

            bRet = true;
        }

        return bRet;
    }

    /**
     * Persist a job to RMS
     * 
     * @param job
     */
    public void saveJobToRms(Job job) {

        // Failures are logged and not rethrown, so the in-memory list can then differ from the
        // store.
        try {
            byte[] buff = TxNode.toByteArray(job.getNode());
            jobRecordManager.put(getJobKey(job.getId()), buff);
        } catch (Exception e) {
            Logger.error("Error saving job to RMS:" + e, loginfo);
        }
    }

    /**
     * Returns the job's existing book, or adds a new book with one "0" per free form. A job with 3
     * free forms gets values [id] and messages "0","0","0". The new book is attached to
     * jobFormStatus but not saved, so that path needs jobFormStatus to be non-null.
     */
    public TxNode getJobFormStatus(Job job) {

        TxNode formBook = null;

        if (jobFormStatus != null && jobFormStatus.childrenSize() > 0) {

            long jobId = job.getId();
            for (int i = 0; i < jobFormStatus.childrenSize(); i++) {

                formBook = jobFormStatus.childAt(i);
                if (formBook != null) {

                    long id = formBook.valueAt(0);
                    if (jobId == id) {
                        return formBook;
                    }
                }
            }
        }

        // book record for this job
        int formSize = job.getJobFreeForms().childrenSize();
        formBook = new TxNode();
        formBook.addValue(job.getId());

        for (int i = 0; i < formSize; i++) {
            formBook.addMsg(FORM_NO_SUBMITED);
        }

        jobFormStatus.addChild(formBook);

        return formBook;
    }

    /**
     * Marks form freeFormIndex as "1" and saves. When the job has no book yet, an all-"0" book is
     * added and saved without marking the index. Nothing happens while jobFormStatus is null or
     * has no children.
     */
    public void updateJobFormStatus(Job job, int freeFormIndex) {

        if (jobFormStatus != null && jobFormStatus.childrenSize() > 0) {

            long jobId = job.getId();
            for (int i = 0; i < jobFormStatus.childrenSize(); i++) {

                TxNode formBook = jobFormStatus.childAt(i);
                if (formBook != null) {
                    if (jobId == formBook.valueAt(0)) {

                        formBook.setMsgAt(FORM_SUBMITED, freeFormIndex);
                        saveJobFormStatus();
                        return;
                    }
                }
            }

            // book record for this job
            int formSize = job.getJobFreeForms().childrenSize();
            TxNode formBook = new TxNode();
            formBook.addValue(job.getId());

            for (int i = 0; i < formSize; i++) {
                formBook.addMsg(FORM_NO_SUBMITED);
            }

            jobFormStatus.addChild(formBook);

            saveJobFormStatus();
        }
    }

    public void saveJobFormStatus() {

        if (jobFormStatus != null) {
            jobFormStatusPersistence.save(jobFormStatus);
        }
    }

    /**
     * Retrieval existing job from RMS
     */
    private synchronized void retrieveJobs(boolean isDisplay) {

        // Builds a fresh list from every stored key. When an exception occurs, the jobs read
        // before it stay in the list and the rest of the method still runs.
        try {

            Vector<String> jobKeys = jobRecordManager.getKeys();
            jobList = new Vector<Job>();
            if( jobKeys != null && jobKeys.size() > 0 ){

	            for( int i = 0; i < jobKeys.size(); i++ ){

	            	String jobKey = jobKeys.elementAt(i);

	            	byte[] jobByte = jobRecordManager.get(jobKey);
	            	TxNode record = TxNode.fromByteArray(jobByte, 0);

	        	    Job job = new Job(record);

		            int size = jobList.size();
		            if (size == 0) {
		                jobList.addElement(job);
		            }
		            // keep the list ordered by receive time
		            for (int j = size - 1; j >= 0; j--) {
		                long oldsTime = jobList.elementAt(j).getReciveTime();
		                long newsTime = job.getReciveTime();

		                if (newsTime <= oldsTime) {
		                    if (j == 0) {
		                        jobList.insertElementAt(job, 0);
		                        break;
		                    } else {
		                        continue;
		                    }
		                } else {
		                    jobList.insertElementAt(job, j + 1);
		                    break;
		                }
		            }
	            }
            }
        } catch (Exception e) {
            Logger.error("Error retrieving jobs:" + e, loginfo);
        }

        if(jobList!=null && jobList.size()>0)
        	checkExpireJob();
        
        // Reports the store's total size even when loading failed.
        updateJobByteSize(jobRecordManager.getTotalSize());
        
        if(jobConfirmationNode == null){
        	jobConfirmationNode = ConfirmationManager.getInstance().loadConfirmationJobs();
	    }

        if(isDisplay){
	        JobUtil.sortList(jobList);
        }
    }

     /**
      * The prefix followed by the id in decimal. initDataPersistence must have set the prefix.
      */
     String getJobKey(long jobId){
    	 
    	 return KEY_JOB_DATA+jobId;
     }
    
    /** ********************Assistant methods*************************** */

    /**
     * get default job template to create a new job
     * 
     * @return
     */
    public TxNode getJobTemplate() {

        return templatePersistence.load();
    }

    public synchronized Job getJobByIndex(int index) {

        // Also covers the -1 from findJobsIndex, which selectJob relies on to get null for unknown
        // ids.
        if (jobList == null || index < 0 || jobList.size() <= index) {
            return null;
        }

        return jobList.elementAt(index);
    }

    /**
     * For client-created jobs (getIsFromServer()==0), the event id is the template id and the
     * passed job id is sent as the client create timestamp. Server jobs send 0 as that timestamp.
     */
    public void addJobEvent(int eventID, Job job, String info, long jobID, TxNode form) {

        // client created jobs report the template id and keep the job id as client create time
        long ct = 0;
        if (job.getIsFromServer() == 0) {
            ct = jobID;
            jobID = job.getTemplateId();
        }
        Event event = new Event(eventID);
        event.setEventId(jobID);
        event.setEventInfo(info);
        event.setEventForm(form);
        event.setClientCreateTs(ct);
        EventHandler.getInstance().addEvent(event);
    }

    protected void addClientNewJob(TxNode newJobNode, TxNode formNode) {

        if (newJobNode != null) {
            TxNode node = new TxNode();
            long clientCreateTs = TimeUtil.getSyncTime();

            // build template message
            for (int i = 0; i < newJobNode.getValuesCount() - 1; i++) {
                node.addValue(newJobNode.valueAt(i));
            }
            node.addValue(clientCreateTs);
            node.addValue(clientCreateTs);
            node.addValue(newJobNode.valueAt(newJobNode.getValuesCount() - 1));
            newJobNode.statusBytes = node.statusBytes;
            newJobNode.buff = node.buff;
            newJobNode.masterByte = node.masterByte;
            // Attributes come from the first form child, and only when the job node has more than
            // one message.
            if (formNode != null && formNode.childrenSize() > 0) {
                TxNode newNode = formNode.childAt(0);

                if (newJobNode.msgsSize() > 1) {
                    JobUtil.setNewJobAttribute(newJobNode, newNode);
                }

            }
            Job newJob = new Job(newJobNode);
            addClientJob(newJob);

            // trigger event
            String cNum = newJobNode.msgAt(0);
            if (cNum == null)
                cNum = "";
            String name = newJobNode.msgAt(1);
            if (name == null)
                name = "";

            long templateId = newJob.getTemplateId();
            Event event = new Event(EventHandlerBase.EVENT_JOB_CREATED, clientCreateTs);
            event.setEventId(templateId);
            event.setEventInfo(name + "|" + cNum);
            event.setEventForm(formNode);
            event.setClientCreateTs(clientCreateTs);
            EventHandler.getInstance().addEvent(event);
        }
    }

    /**
     * Appends at the end without ordering by schedule; getJobList sorts later.
     */
    public synchronized void addClientJob(Job newJob) {

        if (newJob != null) {
            jobList.addElement(newJob);

            saveJobToRms(newJob);
        }
    }

    /**
     * True when any other job's status is not completed, rejected, not started, transit-suspended
     * or job-suspended.
     */
    public boolean isOtherJobRunnig(long currentJobId) {

        boolean exist = false;

        for (int i = 0; i < jobList.size(); i++) {
            Job currentJob = jobList.elementAt(i);
            long status = currentJob.getStatus();

            // checked
            if (currentJob.getId() != currentJobId && status != Job.STATUS_VAL_COMPLETED && status != Job.STATUS_VAL_REJECT
                    && !Job.isNotStarted(status) && status != Job.STATUS_VAL_TRANSIT_SUSPENDED && status != Job.STATUS_VAL_JOB_SUSPENDED) {
                exist = true;
                break;
            }
        }

        return exist;
    }

    public int getNewJobAmount() {

        return JobUtil.getNewJobAmount(jobList);
    }

    /**
     * Recomputes by reloading the whole list from the store, not by counting in place.
     */
    public synchronized void updateNewJobAmount() {
        retrieveJobs(false);       
    }

    /**
     * Clears the updated flag. On the first open of an assigned or new job with a negative read
     * time, it stamps the read time, persists the job and raises a read event. Returns null when
     * the job can no longer be found to persist.
     */
    Job selectJob(long id) {

            Job job = getJobByIndex(findJobsIndex(id));
    
            if (job != null) {
                if (job.isUpdated())
                    job.setUpdated(false);
    
                if ((job.getStatus() == Job.STATUS_VAL_ASSIGN || job.getStatus() == Job.STATUS_VAL_NEW)
                        && job.getReadTime() < 0) {
                    job.setReadTime(TimeUtil.getSyncTime());
                    if (updateJobStatus(job)) {
                        addJobEvent(EventHandlerBase.EVENT_JOB_READ, job, null, job.getId(), null);
                    } else {
                        return null;
                    }
                }
                job.setWorkFlow(JobUtil.generateWorkFlow(job));
            }

        return job;

    }

    /**
     * jobNumber becomes message 0 (the customer slot) and jobName message 1. The empty schedule is
     * discarded because createNewJob keeps the template's schedule.
     */
    void createNewJobWithFormNode(TxNode newJobNode, String jobName, String jobNumber, TxNode formNode) {

        if (newJobNode != null) {

            // create job
            TxNode jobNode = createNewJob(newJobNode, jobNumber, jobName, "");

            // add to active list for display
            addClientNewJob(jobNode, formNode);

        }
    }

    void rejectJob(Job job, String reason) {

        saveJobStatus(job, null, Job.STATUS_VAL_REJECT, null, reason);
    }

    /**
     * Sets the status and replaces the list entry; nothing more happens if the id is gone. With a
     * current action, the event type comes from that action, and selectAction must then be
     * non-null because its type is read. Otherwise reject and accept map to their events, and any
     * other status passes -1 as the event type.
     */
    boolean saveJobStatus(Job job, JobAction selectAction, long actionStatus, TxNode formNode, String rejectDes) {

        // update job status ,the save job status
        job.setStatus(actionStatus);

        boolean bRet = false;

        if (updateJobStatus(job)) {

            int eventType = -1;
            String info = null;
            if (job.getCurrentAction() != null) {

                if (selectAction.getType() == 58) {
                    info = String.valueOf(selectAction.getID());
                }

                eventType = job.getCurrentAction().getType(); // the job.action property

            } else {
                if (actionStatus == Job.STATUS_VAL_REJECT) {

                    eventType = EventHandlerBase.EVENT_JOB_REJECT; // reject

                    job.reject(rejectDes);

                    // Saved again because job.reject changes the job after updateJobStatus has
                    // already persisted it.
                    JobManager.getInstance().saveJobToRms(job);

                    info = rejectDes;

                } else if (actionStatus == Job.STATUS_VAL_ACCEPT) {

                    eventType = EventHandlerBase.EVENT_JOB_ACCEPT;

                }
            }

            addJobEvent(eventType, job, info, job.getId(), formNode);

            bRet = true;
        }

        return bRet;
    }

    public interface JobListListener {

        public void updateList();
    }
}
