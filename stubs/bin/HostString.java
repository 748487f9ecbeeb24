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
			System.err.println(xml.getName() + ": " + e.getMessage());
			System.exit(1);
			return;
		}
		Element toHost = document.getDocumentElement();
		if (!toHost.getTagName().equals("toHost")) {
			System.err.println(xml.getName() + ": the root element is " + toHost.getTagName() + ", not toHost");
			System.exit(1);
		}
		StringBuilder header = new StringBuilder("/* Generated from hoststrings.xml by hoststring: do not edit. */\n"
				+ "#ifndef HOSTSTRINGS_H\n#define HOSTSTRINGS_H\n\n");
		NodeList groups = toHost.getElementsByTagName("channelGroup");
		for (int g = 0; g < groups.getLength(); g++) {
			NodeList strings = ((Element) groups.item(g)).getElementsByTagName("string");
			for (int index = 0; index < strings.getLength(); index++) {
				String name = ((Element) strings.item(index)).getAttribute("name");
				if (name.isEmpty()) {
					System.err.println(xml.getName() + ": string " + index + " of channel group " + g + " has no name");
				} else {
					header.append("#define ").append(name).append(' ').append(index).append('\n');
				}
			}
		}
		header.append("\n#endif\n");
		try (PrintWriter out = new PrintWriter(new File(xml.getParentFile(), "hoststrings.h"), "UTF-8")) {
			out.print(header);
		}
	}
}
