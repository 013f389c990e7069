/*
 * Command-line helpers that print configuration templates. Given a class name, main prints a JSON
 * skeleton for an action definition that lists the class's bean properties with placeholder
 * values. Without arguments it prints a fixed XML fragment that registers zenvizo.trigger.Watcher.
 */
package zenvizo.trigger;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;

public class Tools {

	static final String NL = System.getProperty( "line.separator");

	/**
	 * Uses JavaBeans introspection, so properties come from getters and setters, including
	 * read-only or write-only ones. Each property's type picks its placeholder value.
	 */
	public static String generateJson( String actionClass) throws Exception {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if (cl==null) {
			cl = Tools.class.getClassLoader();
		}
		StringBuilder sb = new StringBuilder("{");
		sb.append(NL).append("\t\"actionClass\" : \""+actionClass+"\",");
		sb.append(NL).append("\t\"parameter\" : [");
		sb.append(NL);

		Class clazz = cl.loadClass( actionClass);
		// for each parameter of the class
		BeanInfo bi = Introspector.getBeanInfo(clazz);
		PropertyDescriptor[] pdesc = bi.getPropertyDescriptors();
		boolean first = true;
		for ( PropertyDescriptor pd : pdesc)
		{
			Class pc = pd.getPropertyType();
			// Every object has the read-only class property from getClass, which is not a
			// configuration parameter.
			if ( "class".equals(pd.getName()) ) continue;
			// Array properties are skipped, because each entry must be a single name=value string.
			if ( pc.isArray() ) continue;
			if ( ! first) {
				sb.append(",").append(NL);
			}
			first = false;
			String val = "value";
			// A type that accepts Boolean gets false, the integral primitives get 0, float and
			// double get 0.0, char gets X, and anything else gets the word value.
			if ( pc.isAssignableFrom(Boolean.class) || pc.isAssignableFrom(boolean.class) ) {
				val = "false";
			}
			else 
			if ( pc.isAssignableFrom(int.class) || pc.isAssignableFrom(long.class)
				|| pc.isAssignableFrom(short.class) || pc.isAssignableFrom(byte.class)
			) {
				val = "0";
			}
			else 
			if ( pc.isAssignableFrom(float.class) || pc.isAssignableFrom(double.class) ) {
				val = "0.0";
			}
			else
			if ( pc.isAssignableFrom(char.class) ) {
				val = "X";
			}
			// Each entry is a quoted name=value string, e.g. for CpuInfo "cpuThreshold=0.0" or
			// "debug=false". This matches the name/value form of ActionTrigger.setParameter.
			sb.append("\t\t\"").append(pd.getName()).append("=");
			sb.append( val).append("\"");
		}
		sb.append(NL).append("\t]");
		sb.append(NL).append("}");
		return sb.toString();
	}

	/**
	 * Fixed fragment that registers zenvizo.trigger.Watcher to start enabled after startup in its
	 * own thread.
	 */
	public static String generateExternal() {
		StringBuilder sb = new StringBuilder("  <external-config>");
		sb.append(NL).append("    <after-start>true</after-start>");
		sb.append(NL).append("    <auto-enable>true</auto-enable>");
		sb.append(NL).append("    <implementation>zenvizo.trigger.Watcher</implementation>");
		sb.append(NL).append("    <name>TriggerWatcher</name>");
		sb.append(NL).append("    <no-thread>false</no-thread>");
		sb.append(NL).append("  </external-config>");
		sb.append(NL);
		return sb.toString();
	}

	public static void main( String[] args) throws Exception {
		// Any argument selects the JSON template, and only args[0] is used.
		if ( args !=null && args.length>0 ) {
			// generate a JSON template for the given action class
			System.out.println( generateJson(args[0]));
		}
		else {
			// generate the <external-config> XML fragment
			System.out.println( generateExternal());
		}
	}
}
