/*
 * Turns any object into an XML string through JAXB. setFormat parses one "name=value" option per
 * call into the fields that convert reads. convert writes an optional declaration and a comment
 * naming the class by hand, then the marshalled element, and finally shifts every line right by
 * initialIndent spaces.
 */
package zenvizo.convert;

import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.namespace.QName;

import zenvizo.util.ClassVersion;

/** Java object to XML through JAXB. */
@ClassVersion(date="17/12/2026", reason="First version")
public class JavaXML
{
	boolean header=true;
	boolean classComments=true;
	int indent;
	int initialIndent;

	/** set one format option "name=value": xml-header, indent, initial-indent, class-comments, allow-java-encodings. */
	public void setFormat(String option)
	{
		// Without '=' i is -1, so value and key are both the whole option: "indent" alone then
		// fails in parseInt, and "xml-header" alone reads as false.
		int i=option.indexOf('=');
		String value=option.substring(i+1).trim();
		switch(i==-1?option:option.substring(0,i).trim())
		{
			case "xml-header": header=Boolean.parseBoolean(value); break;
			case "class-comments": classComments=Boolean.parseBoolean(value); break;
			case "indent": indent=Integer.parseInt(value); break;
			case "initial-indent": initialIndent=Integer.parseInt(value); break;
			case "allow-java-encodings": break; // JAXB takes the Java encoding names anyway
			default: throw new IllegalArgumentException("unknown format option: "+option);
		}
	}

	/** @return the XML of the object */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public String convert(Object o)
	{
		Class c=o.getClass();
		// a class with no @XmlRootElement is written under its simple name
		Object root=c.isAnnotationPresent(XmlRootElement.class)?o:new JAXBElement(new QName(c.getSimpleName()),c,o);
		try
		{
			Marshaller m=JAXBContext.newInstance(c).createMarshaller();
			// Fragment mode stops JAXB from writing its own declaration, so the one written below
			// is the only one.
			m.setProperty(Marshaller.JAXB_FRAGMENT,true);
			m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT,indent>0);
			m.setProperty("com.sun.xml.bind.indentString"," ".repeat(indent));
			StringWriter sw=new StringWriter();
			// With indent 0 the header, the class comment and the element all run on one line.
			String nl=indent>0?"\n":"";
			if(header)
				sw.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"+nl);
			if(classComments)
				sw.write("<!-- "+c.getName()+" -->"+nl);
			m.marshal(root,sw);
			String xml=sw.toString();
			if(initialIndent>0)
				xml=xml.replaceAll("(?m)^"," ".repeat(initialIndent));
			return xml;
		}
		catch(JAXBException e)
		{
			throw new IllegalStateException("XML conversion of "+c.getName()+" failed",e);
		}
	}
}
