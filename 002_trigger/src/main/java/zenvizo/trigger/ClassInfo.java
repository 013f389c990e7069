/*
 * Describes one class found on the class path for JSON output: its name, the URL of its .class
 * resource and, for classes under zenvizo that carry @ClassVersion, a numbered version history.
 * PackageInfo builds one of these for each top-level class of the scanned package. Jackson reads
 * them through the getters and leaves out null fields.
 */
package zenvizo.trigger;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.google.common.reflect.ClassPath;

import zenvizo.util.ClassVersion;

@ClassVersion(date="17/03/2023", reason="First version")
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ClassInfo {

	int lastVersion;
	String lastVersionDate;

	String name;
	String url;
	Version[] version;

	/**
	 * One entry of the history; its version number is the 1-based position in the annotation
	 * arrays.
	 */
	static public class Version {
		int version;
		String date;
		String description;

		public void setVersion( int value) { version = value; }
		public int getVersion() { return version; }
		public void setDate( String value) { date = value; }
		public String getDate() { return date; }
		public void setDescription( String value) { description = value; }
		public String getDescription() { return description; }
	}

	ClassInfo( ClassPath.ClassInfo ci, ClassLoader cl) {
		setName(ci.getName());

		// e.g. zenvizo.trigger.CpuInfo becomes zenvizo/trigger/CpuInfo.class.
		String rname = name.replace('.','/')+".class";
		// The loader passed in is the one that produced the ClassPath entry, so it resolves the
		// same .class resource.
		setUrl(cl.getResource(rname).toString());

		// Only zenvizo classes are loaded; others keep name and url, and their null version fields
		// are left out by NON_NULL.
		if ( ! name.startsWith("zenvizo")) {
			return; // no version information
		}
		Class clazz = ci.load();
		// find ClassVersion annotation
		ClassVersion cv = (ClassVersion)clazz.getAnnotation( ClassVersion.class);
		if ( cv != null) {
			// Dates and reasons are paired by index, so reason() needs at least as many entries as
			// date(). For example, two dates give versions 1 and 2, lastVersion 2, and the second
			// date as lastVersionDate.
			Version[] vers = new Version[cv.date().length];
			for ( int i=0; i<vers.length; i++) {
				vers[i] = new Version();
				vers[i].setVersion(i+1);
				vers[i].setDate(cv.date()[i]);
				vers[i].setDescription(cv.reason()[i]);
			}
			setVersion( vers);
			setLastVersion(vers.length);
			setLastVersionDate( cv.date()[vers.length-1]);
		}
	}
	public void setLastVersion( int value) { lastVersion = value; }
	public int getLastVersion() { return lastVersion; }
	public void setLastVersionDate( String value) { lastVersionDate = value; }
	public String getLastVersionDate() { return lastVersionDate; }
	public void setName( String value) { name = value; }
	public String getName() { return name; }
	public void setUrl( String value) { url = value; }
	public String getUrl() { return url; }
	public void setVersion( Version[] value) { version = value; }
	public Version[] getVersion() { return version; }
}
