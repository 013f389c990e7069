package zenvizo.trigger;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.TimeUnit;

import zenvizo.util.ClassVersion;
import zenvizo.util.DynamicConfigProperties;
import zenvizo.util.FileContent;
import zenvizo.util.JsonUtil;

/**
 * Surveillance des modifications de triggers.
 * On peut <ul>
 * <li>ajouter un trigger en copiant un fichier JSON @ {@link ActionDefinition} dans le dossier 'triggers' du 'zenvizo base'</li>
 * <li>modifier un trigger (parametre/correction) en modifiant le fichier JSON</li>
 * </ul>
 * <p>Si aucun evenement principal de watch n'a ete detectee, le watch est examine afin {@link TriggerFile#isExpired() d'invalider ceux expires}</p>
 *
 */
@ClassVersion(date={"17/03/2023","20/10/2023"},reason={"First version",
		"Amelioration : le dossier 'triggers' doit etre dans zenvizo base (i.e. 'repository') et non dans zenvizo home directement"})
public class Watcher extends Thread {
	static final String toprop = "trigger.watch.period";// nom propriete dynamique
	static long timeout = 5;// surveillance fichier trigger.json toutes les 5 secondes
	// On traite des fichiers TriggerFiles i.e des ActionDefinition serialisees en JSON
	static WatchService watcher;// le watcher
	static WatchKey key;// register
	static Thread thisThread;// this
	static String triggersDir;// watchee
	String lenientClass;// class loading lenient levels: p=zenvizo package, j=jar, l=lib
	boolean debug;
	boolean running;
	ArrayList<TriggerFile> triggerFiles=new ArrayList<TriggerFile>();// trigger files en erreur
	HashMap<String,Long> execs=new HashMap<String,Long>();// derniere execution des actions (class name)
/**
 * Surveillance du rep trigger
 */
public Watcher() {
	triggersDir=System.getProperty("zenvizo.base")+File.separatorChar+"triggers";
	new File(triggersDir).mkdir();
	try{
		watcher=FileSystems.getDefault().newWatchService();
		}
	catch(Exception x) {
		x.printStackTrace();
		return;
		}
	Path pfp=Paths.get(triggersDir);
    try{
    	key=pfp.register(watcher,new WatchEvent.Kind[] {
    			StandardWatchEventKinds.ENTRY_CREATE,
    			StandardWatchEventKinds.ENTRY_DELETE, 
    			StandardWatchEventKinds.ENTRY_MODIFY
    			});
    	}
    catch(Exception x) {
    	x.printStackTrace();
    	try { watcher.close(); } catch(Exception e) {}
    	watcher=null;
    	return;
    	}
    thisThread=this;
    setName("TriggerWatcher");
    // As a daemon, this thread does not keep the JVM alive.
    setDaemon(true);
	}
@Override
public void run(){
	// The constructor returns early and leaves watcher null if no watch service could be created
	// or the triggers folder could not be registered.
	if(watcher==null) {
		System.err.println("Warning : Trigger watcher system NOT started! (watcher service is null)");
		return;
		}
    running=true;
    System.err.println("Trigger watcher system started!");// INFO Debut Watcher de triggers
    while(running){
    	try{
    		String val=DynamicConfigProperties.getProperty(toprop);
			// The period is re-read on every loop. A missing or non-numeric property keeps the
			// previous value, which starts at 5 seconds.
			timeout=Long.parseLong(val);// dianamisme complet sur timeout Watcher
		    }
    	catch(Exception e) {}
    	try{
    		// The key returned by poll is ignored; only one directory is registered, so events are
    		// read from the stored key.
    		watcher.poll(timeout, TimeUnit.SECONDS);// une pause de 'timeout' secondes
    		}
    	catch(InterruptedException x){// par thread.interrupt()
    		// quit() clears running before interrupting, so continue re-tests the loop condition
    		// and leaves.
    		continue;
    		}
    	List<WatchEvent<?>> events=key.pollEvents();
    	if(events.size()!=0) {
	        for(WatchEvent<?> event: events){// un seul normalement
	            WatchEvent.Kind kind=event.kind();
	            if(kind==StandardWatchEventKinds.OVERFLOW){// the events may have been lost or discarded
	                System.err.println("OVERFLOW");
	                // On OVERFLOW the rest of this batch is dropped and the key is reset below.
	                break;// on sort du for pour faire un reset (watch ?)
	                }
	            WatchEvent<Path> ev=cast(event);// The filename is the context of the event
	            Path filePath=ev.context();
	            String name=filePath.toString();// on recoit tout events sur le rep, l'operation peut etre dans un autre process !
	            if(getDebug())System.err.println("Watcher got event "+kind+" "+name);
	            if(kind==StandardWatchEventKinds.ENTRY_MODIFY || kind==StandardWatchEventKinds.ENTRY_CREATE){// la cible est un fichier trigger i.e \jeebop\health.jh-trigger.json
	            	boolean delete=true;// effacer le triggerFile au final, sauf exception
	            	boolean fired=false;
	            	// On recherche de la liste des erreurs de ce fichier
	            	TriggerFile tf=new TriggerFile();
	            	tf.setFileName(name);
	            	// The index is looked up before firing, so it points at the entry kept from an
	            	// earlier failed event for this name, not at the fresh tf.
	            	int idx=triggerFiles.indexOf(tf);
	            	try{
	            		delete=fire(tf);
	            		fired=true;
	            	}
	            	catch(Throwable err){// VerifyError pour projet incorrect
	            		err.printStackTrace();
	            		}
	            	if(delete) {
	            		if(getDebug())System.err.println("Watcher.delete fired="+fired+" "+name);// IS DEBUG effacement trigger
		            	new File(triggersDir,name).delete();// traitement acheve
		            	if(idx!=-1) {
		            		triggerFiles.remove(idx);// effacement dans la liste des erreurs
		            		}
	           		    }
	            	else {
	            		if(idx==-1) {// very first in error
	            			triggerFiles.add(tf);// in error first time
		            		}
	            		else {// nth in error
		            		// For a repeated failure, the stored entry replaces the fresh one, so
		            		// expiry is judged on the entry recorded at the first failure.
		            		tf=triggerFiles.get(idx);
		            		if(tf.isExpired()) {// erreur plus valide: effacer fichier
		        				new File(triggersDir,name).delete();// effacer le fichier en erreur et expire
		        				if(getDebug())System.err.println("Watcher.deleteExpired "+name);// IS DEBUG effacement trigger expire
		        				triggerFiles.remove(idx);// effacement dans la liste des erreurs
		            		    }// else nop trigger ok pour d'autres iterations de test
	            		    }
	                	}
	            	}
	        	}
    	    }
    	else {// pas de modif watchee
    		// Expired error entries are swept only when a poll window passes with no events.
    		ListIterator<TriggerFile> it=triggerFiles.listIterator();
    		while(it.hasNext()) {// revoir tous les fichiers en erreur
    			TriggerFile tf=it.next();
    			if(tf.isExpired()) {// expire on efface de la liste et du repertoire
    				new File(triggersDir,tf.getFileName()).delete();// effacer  le fichier en erreur et expire
    				it.remove();// effacement dans la liste des erreurs
    				if(getDebug())System.err.println("Watcher.deleteExpired "+tf.getFileName());// IS DEBUG effacement trigger expire
    				}
    			}
    		}
        // Without reset the key is never signalled again. An invalid key, for example after the
        // directory is removed, ends the loop.
        key.reset();// we must re-register
        if(!key.isValid())break;
    	}
	thisThread=null;
	if(watcher!=null) {
		key.cancel();
		try { watcher.close(); } catch(Exception x) {}
    	}
	}
private boolean fire(TriggerFile tf){
	boolean deleteTriggerFile=true;
	try { 
		File jf=new File(triggersDir,tf.getFileName());
		// Files under 16 bytes are neither parsed nor deleted; returning false keeps them on disk
		// so a later modify event, for instance once the writer has finished, fires them again.
		if(jf.length()<16){// json trop court
			// ignoree mais pas effacee => redeclencher ulterieurement trigger
			return false;
			}
		String json=FileContent.getContentAsString(jf);
		ActionDefinition ad=new ActionDefinition();
		if(getDebug())System.err.println("Watcher.trigger "+tf.getFileName()+"\n"+json);
		try { 
			JsonUtil.parseStrictly(json,ad); 
			}
		catch(IOException iox){
			// Only a JSON parse failure keeps the file. Every other failure below reaches the
			// outer catch with deleteTriggerFile still true, so the file is removed after the
			// error is logged.
			deleteTriggerFile=false;// json invalide ==> trigger a recommencer
			throw iox;
			}
		if(ad.getActionClass()==null)throw new IllegalArgumentException("No action class defined!");
		// Lenient level 'p' allows classes outside the zenvizo. package prefix.
		if(!ad.getActionClass().startsWith("zenvizo.") && !isLenientFor("p"))throw new IllegalArgumentException("Action class is not in the right package!");
		ClassLoader cl=Thread.currentThread().getContextClassLoader();// cl equals getClass().getClassLoader()
		if(cl==null)cl=getClass().getClassLoader();// is null if started from root class loader (bootstrap classloader)
		Class<?> clazz=cl.loadClass(ad.getActionClass());
		Object instance=clazz.getDeclaredConstructor().newInstance();// Class.newInstance deprecie
		if(instance instanceof ActionTrigger==false)throw new IllegalArgumentException("Action class "+clazz.getName()+" doesn't implement the mandatory interface!");
		ActionTrigger actTrig=(ActionTrigger)instance;
		String rname = clazz.getName().replace('.', '/') + ".class";
        String url=cl.getResource(rname).toString();
        // A class loaded from a directory rather than a jar is accepted only with lenient level
        // 'j'.
        if(!url.startsWith("jar:file:")){// zenvizo-n/classes (developpement, classpath) ==> lenient class loading
        	url=url.substring("file:".length());// remove file:
        	if(!isLenientFor("j")){
        		System.err.println("Bad packaged action class "+clazz.getName());// ERR ERROR mauvais packaging
        		throw new IllegalArgumentException("Bad packaged action class!");
        		}
        	}
        else {
        	url=url.substring("jar:file:".length());// remove jar:file:
        	String zenvizoHome=System.getProperty("zenvizo.home");
        	StringBuilder sb=new StringBuilder(zenvizoHome);
        	if(!zenvizoHome.endsWith("/")){
        		sb.append('/');
        		}
        	// on ignore la version du zenvizo.jar
        	sb.append("lib/zenvizo-");// UNIX only
        	// The jar must lie under zenvizo.home/lib/zenvizo-, with any version suffix. For
        	// example, home "/opt/jb" gives the prefix "/opt/jb/lib/zenvizo-". Lenient level 'l'
        	// skips this check.
        	if(!url.startsWith(sb.toString()) && !isLenientFor("l")){
        		// pas depuis un jar natif
        		System.err.println("Watcher.fire "+clazz.getName()+" not from a native jar");
        		throw new IllegalArgumentException("Action class "+clazz.getName()+" is not from a native jar!");// force lib rep
        		}
            }
        if(getDebug())System.err.println("Watcher.fire URL "+url);
        if(ad.getParameter()!=null){// list of server param=value
        	String[] pars=ad.getParameter();
        	for(String tupple : pars){
        		// Each entry is name=value. Only the first two pieces are passed on, and an entry
        		// without '=' throws, which the outer catch reports.
        		String[] elems=tupple.split("=");
        		actTrig.setParameter(elems[0],elems[1]);
        		}
        	}
        tf.setAction(actTrig);// on le logge avec son trigger
        // Returning true deletes the file without running the action while its delay window is
        // open.
        if(isInStandBy(tf)) {
        	if(getDebug())System.err.println("Watcher.fire skip  "+actTrig.getClass().getName()+" "+tf.getFileName());// IS DEBUG nth call in stand by ignored.
        	return true;// effacer car action en attente
        	}
        // The timestamp is keyed by action class name and is recorded before the action runs.
        execs.put(ad.getActionClass(),System.currentTimeMillis());// in case of delay
		if(actTrig.getUseThread()) {
			// A threaded action runs on after fire returns, so its failures never reach the catch
			// below.
			ActionThread thread=new ActionThread(actTrig);
			thread.start();
			}
		else {// blocking call
			long start=System.currentTimeMillis();
			actTrig.prepareAction();
			actTrig.triggerAction();
			long duration=System.currentTimeMillis()-start;
			if(actTrig.getDebug())System.err.println(actTrig.getClass().getName()+" action duration "+duration);// IS DEBUG action completed
			}
        }
	catch(Exception x) {
		tf.setFireError(true);
		System.err.println("zenvizo.trigger.Watcher.fire() : "+tf.getFileName()+" error "+x);
		x.printStackTrace();
		}
	return deleteTriggerFile;
	}
/**
 * @param v i.e jpl to DEBUG class loading level
 */
public void setLenientClass(String v) { 
	lenientClass=v; 
	}
/**
 * @return le level de class loading
 */
public String getLenientClass() { 
	return lenientClass; 
	}
private boolean isLenientFor(String check) {
	// Each letter in lenientClass enables one relaxation. For example, "pj" relaxes the package
	// and jar checks but keeps the lib check.
	if(lenientClass!=null && lenientClass.indexOf(check)!=-1)return true;
	return false;
	}
/**
 * @param v fixe le debuggage interne
 */
public void setDebug(boolean v) { 
	debug=v; 
	}
/**
 * IS DEBUG get trigger watcher debug
 * @return le debuggage du Watcher, dynamique si la propriete est fixee
 */
public boolean getDebug() {
	String dcp=DynamicConfigProperties.getProperty("trigger.watcher.debug");
	// When the property is set it overrides setDebug, and any value other than "true" means false.
	if(dcp!=null){// fixe ==> dynamique
        if("true".equals(dcp))return true;
        else return false;
        }
	else {
		return debug;
		}
	}
/**
 * interruption elegante du Watcher
 */
public void quit() {
	// thisThread is null when the constructor failed before the end or run has already finished.
	if(thisThread!=null) {// deja enleve
		running=false;
		thisThread.interrupt();// arret rapide
		}
	System.err.println("Trigger watcher system stopped!");// INFO Fin Watcher de triggers
	}
/**
 * Execution du trigger dans une fenetre de temps pour le meme trigger
 * @param tf
 * @return l'execution de ce trigger peut etre differee
 */
private boolean isInStandBy(TriggerFile tf) {
	if(tf.getFireDelay()==0)return false;
	Long lastExec=execs.get(tf.getActionTrigger());
	if(lastExec==null)return false; 
	// The delay is in seconds. For example, a delay of 30 blocks re-runs for 30000 ms after the
	// last run.
	return System.currentTimeMillis()-lastExec<tf.getFireDelay()*1000;
	}
@SuppressWarnings("unchecked")
private static <T> WatchEvent<T> cast(WatchEvent<?> event) {// TODO del cast Unchecked
	return (WatchEvent<T>)event;
	}
/**
 * Test Action unitaire
 * @param args
 */
public static void main(String[] args) throws Exception {
	Watcher watcher=new Watcher();
	watcher.setDebug(true);
	watcher.setLenientClass("pj");//p=zenvizo package, j=jar, l=lib
	// run is called directly, so the watcher runs on the main thread.
	watcher.run();
	}
}
