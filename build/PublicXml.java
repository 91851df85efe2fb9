// Build step: writes values/public.xml so that aapt gives every resource in res/ the id that the given R.java holds.
// Usage: java PublicXml.java <R.java> <res dir> <out public.xml>
import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PublicXml {
	static final Map<String, String> ids = new LinkedHashMap<>();
	static final TreeSet<String> defined = new TreeSet<>();

	public static void main(String[] args) throws Exception {
		String type = null;
		for (String line : Files.readAllLines(new File(args[0]).toPath())) {
			Matcher c = Pattern.compile("static final class (\\w+)").matcher(line);
			if (c.find()) type = c.group(1);
			Matcher m = Pattern.compile("int (\\w+)\\s*=\\s*(0x7f[0-9a-fA-F]{6});").matcher(line);
			if (m.find()) ids.put(type + "/" + m.group(1), m.group(2));
		}
		for (File dir : new File(args[1]).listFiles()) {
			String dirType = dir.getName().split("-")[0];
			for (File f : dir.listFiles()) {
				if (dirType.equals("values")) readValues(f);
				else defined.add(dirType + "/" + f.getName().replaceFirst("(\\.9)?\\.[a-z]+$", ""));
			}
		}
		StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
		for (Map.Entry<String, String> e : ids.entrySet())
			if (e.getKey().startsWith("id/"))
				out.append("  <item type=\"id\" name=\"").append(e.getKey().substring(3)).append("\"/>\n");
		for (String d : defined) {
			String key = d.replace('.', '_');
			if (ids.containsKey(key)) {
				String[] tn = d.split("/", 2);
				out.append("  <public type=\"").append(tn[0]).append("\" name=\"").append(tn[1])
						.append("\" id=\"").append(ids.get(key)).append("\"/>\n");
			}
		}
		for (Map.Entry<String, String> e : ids.entrySet())
			if (e.getKey().startsWith("id/"))
				out.append("  <public type=\"id\" name=\"").append(e.getKey().substring(3)).append("\" id=\"").append(e.getValue()).append("\"/>\n");
		out.append("</resources>\n");
		Files.writeString(new File(args[2]).toPath(), out.toString());
	}

	static void readValues(File f) throws Exception {
		NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).getDocumentElement().getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
			Element e = (Element) nodes.item(i);
			String tag = e.getTagName();
			if (tag.equals("declare-styleable")) {
				NodeList attrs = e.getElementsByTagName("attr");
				for (int j = 0; j < attrs.getLength(); j++)
					if (!((Element) attrs.item(j)).getAttribute("name").startsWith("android:"))
						defined.add("attr/" + ((Element) attrs.item(j)).getAttribute("name"));
				continue;
			}
			String t = tag.equals("item") ? e.getAttribute("type") : tag.endsWith("-array") ? "array" : tag;
			if (!t.equals("id")) defined.add(t + "/" + e.getAttribute("name"));
		}
	}
}
