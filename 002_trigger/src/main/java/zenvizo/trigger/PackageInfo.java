/*
 * Trigger that scans the class path for the top-level classes of one package (zenvizo by default)
 * and builds a ClassInfo for each. It writes the result as JSON, either to stdout or to a file.
 * prepareAction must run before triggerAction or toString, because it fills classInfo, which
 * toString iterates. The Jackson annotations keep useThread, debug, printVersionComment and
 * fireDelay out of the JSON, and main shows the required call order.
 */
package zenvizo.trigger;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.google.common.reflect.ClassPath;

import java.io.File;
import java.util.ArrayList;

import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;
import zenvizo.util.JsonUtil;

@ClassVersion(date="17/03/2023", reason="First version")
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties({ "useThread", "debug", "printVersionComment", "fireDelay" })
public class PackageInfo implements ActionTrigger {

	boolean useThread = true;
	String name = "zenvizo";
	String output = "class_info.json";
	boolean printVersionComment = true;

	boolean debug;
	int fireDelay = 1;

	ClassInfo[] classInfo;

	public void setName( String value) { name = value; }
	public String getName() { return name; }

	public void setUseThread( boolean value) {
		useThread = value;
	}
	public boolean getUseThread() { return useThread; }

	public boolean getDebug() { return debug; }

	public void setParameter( String name, String value) {
		if ( "name".equals( name)) {
			this.name = value;
		}
		else
		if ( "output".equals( name)) {
			// "-" selects stdout: output becomes null, and triggerAction then prints instead of
			// writing a file.
			if ( "-".equals( value)) {
				output = null;
			}
			else {
				output = value;
			} 
		}
		else
		if ( "printVersionComment".equals( name)) {
			printVersionComment = Boolean.valueOf(value);
		}
		else
		if ( "fireDelay".equals( name)) {
			fireDelay = Integer.parseInt(value);
		}
		else
		if ( "debug".equals( name)) {
			debug = Boolean.valueOf(value);
		}
		else {
			throw new IllegalArgumentException("PackageInfo : bad parameter name "+name);
		}
	}

	public void setFireDelay( int value) { fireDelay = value; }

	@Override
	public int getFireDelay() {
		int fd = ActionTrigger.super.getFireDelay();
		if ( fd != 0 ) return fd;
		return fireDelay;
	}

	public boolean getPrintVersionComment() { return printVersionComment; }

	@Override
	public void prepareAction() throws Exception {
		if ( name == null) {
			throw new IllegalArgumentException("package name not defined!");
		}

		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if (cl==null) {
			cl = getClass().getClassLoader();
		}

		// Guava's getTopLevelClasses matches the exact package, so subpackages and nested classes
		// are not listed.
		ClassPath cp = ClassPath.from(cl);

		// collect the top level classes of the package
		ArrayList<ClassInfo> all = new ArrayList<ClassInfo>();
		for ( ClassPath.ClassInfo ci: cp.getTopLevelClasses(name))
		{
			all.add( new ClassInfo(ci, cl));
		}

		// set array
		setClassInfo( all.toArray( new ClassInfo[all.size()]));
	}

	@Override
	public void triggerAction() throws Exception {
		String content = toString();
		if ( output == null) {
			System.out.println( content);
			return;
		}
		File log = null;
		// A relative name goes under ${zenvizo.base}/logs, e.g. base /opt/jb gives
		// /opt/jb/logs/class_info.json.
		if ( ! new File(output).isAbsolute() ) {
			// append ${zenvizo.base}/logs/
			String base = System.getProperty("zenvizo.base");
			StringBuilder sb = new StringBuilder();
			if ( base != null ) {
				sb = new StringBuilder(base);
				sb.append(File.separatorChar).append("logs");
				sb.append(File.separatorChar);
			}
			// Without zenvizo.base the parent is null, and File(null, output) resolves against the
			// working directory.
			String dir = base != null ? sb.toString() : null;
			log = new File( dir, output);
		}
		else {
			log = new File( output);
		}
		FileContent.setContent( log, content, null);
	}

	public void setClassInfo( ClassInfo[] value) { classInfo = value; }
	public ClassInfo[] getClassInfo() { return classInfo; }

	@Override
	public String toString() {
		// Clearing the arrays changes the ClassInfo objects themselves, so later calls also omit
		// the histories, and NON_NULL drops the field. The int lastVersion is still written.
		if ( ! printVersionComment ) {
			for ( ClassInfo ci : classInfo) {
				ci.setVersion(null);
			}
		}
		return JsonUtil.assemble( this, true);
	}

	// Command-line entry: args[0] is the package name, and it prints the JSON to stdout without
	// version histories.
	public static void main( String[] args) throws Exception {
		PackageInfo pi = new PackageInfo();
		pi.setParameter( "name", args[0]);
		pi.setParameter( "output", "-");
		pi.setParameter( "printVersionComment", "false");

		pi.prepareAction();
		pi.triggerAction();
	}
}
