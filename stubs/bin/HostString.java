/*
 * Stand-in for the host string tool of the debugger's install (bin/hoststring runs it). Reads a
 * hoststrings.xml (toHost > channelGroup > string name="..."), and writes hoststrings.h beside it
 * with one definition a string: its name and its index within its channel group. A string
 * without a name is skipped with a warning on stderr; a file that does not parse, or has no
 * toHost element, is reported on stderr with exit code 1 and no header is written.
 */
import java.io.File;
import java.io.PrintWriter;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class HostString {
	public static void main(String[] args) throws Exception {
		File xml = new File(args[0]).getAbsoluteFile();
		Document document;
		try {
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml);
		} catch (Exception e) {
			System.err.println(xml.getName() + ": " + e.getMessage()); //$NON-NLS-1$
			System.exit(1);
			return;
		}
		Element toHost = document.getDocumentElement();
		if (!toHost.getTagName().equals("toHost")) { //$NON-NLS-1$
			System.err.println(xml.getName() + ": the root element is " + toHost.getTagName() + ", not toHost"); //$NON-NLS-1$ //$NON-NLS-2$
			System.exit(1);
		}
		StringBuilder header = new StringBuilder("/* Generated from hoststrings.xml by hoststring: do not edit. */\n" //$NON-NLS-1$
				+ "#ifndef HOSTSTRINGS_H\n#define HOSTSTRINGS_H\n\n"); //$NON-NLS-1$
		NodeList groups = toHost.getElementsByTagName("channelGroup"); //$NON-NLS-1$
		for (int g = 0; g < groups.getLength(); g++) {
			NodeList strings = ((Element) groups.item(g)).getElementsByTagName("string"); //$NON-NLS-1$
			for (int index = 0; index < strings.getLength(); index++) {
				String name = ((Element) strings.item(index)).getAttribute("name"); //$NON-NLS-1$
				if (name.isEmpty()) {
					System.err.println(xml.getName() + ": string " + index + " of channel group " + g + " has no name"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				} else {
					header.append("#define ").append(name).append(' ').append(index).append('\n'); //$NON-NLS-1$
				}
			}
		}
		header.append("\n#endif\n"); //$NON-NLS-1$
		try (PrintWriter out = new PrintWriter(new File(xml.getParentFile(), "hoststrings.h"), "UTF-8")) { //$NON-NLS-1$ //$NON-NLS-2$
			out.print(header);
		}
	}
}
