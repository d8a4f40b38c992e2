/*
 * Stand-in for the app's dispatch server, for tests and trials (not part of the app): reads and
 * writes the readable text form of TxNode trees that the stand-in server's data file uses.
 *
 * Syntax (whitespace and commas separate; '#' starts a comment to the end of the line):
 *   file  := (word node)*
 *   node  := '[' number* ']' string* ( '{' node* '}' )?
 *   string:= '"' text '"'   with \" \\ \n escapes
 * e.g.  [50, 5001, 1700000000000] "x Subject" { [63] { [] "body" } }
 */
package tntserver;

import com.fenvovel.tnt.datatypes.TxNode;

import java.util.List;

public class NodeText {

	private final String s;
	private int p;

	private NodeText(String s) {
		this.s = s;
	}

	/** Parses a whole data file into words and nodes, in order. */
	public static void parseFile(String text, List<String> words, List<TxNode> nodes) {
		NodeText t = new NodeText(text);
		while (t.skip() < t.s.length()) {
			int start = t.p;
			while (t.p < t.s.length() && Character.isLetterOrDigit(t.s.charAt(t.p)))
				t.p++;
			if (start == t.p)
				throw t.error("word expected");
			words.add(t.s.substring(start, t.p));
			nodes.add(t.node());
		}
	}

	/** Parses one node, e.g. for a test: NodeText.parse("[61, 7, 0] \"x Hi\" { [] { [] \"text\" } }"). */
	public static TxNode parse(String text) {
		return new NodeText(text).node();
	}

	private TxNode node() {
		expect('[');
		TxNode n = new TxNode();
		while (skip() < s.length() && s.charAt(p) != ']') {
			int start = p;
			if (s.charAt(p) == '-')
				p++;
			while (p < s.length() && Character.isDigit(s.charAt(p)))
				p++;
			try {
				n.addValue(Long.parseLong(s.substring(start, p)));
			} catch (NumberFormatException e) {
				throw error("number expected");
			}
		}
		expect(']');
		while (skip() < s.length() && s.charAt(p) == '"')
			n.addMsg(string());
		if (skip() < s.length() && s.charAt(p) == '{') {
			p++;
			while (skip() < s.length() && s.charAt(p) != '}')
				n.addChild(node());
			expect('}');
		}
		return n;
	}

	private String string() {
		StringBuilder b = new StringBuilder();
		p++;
		while (p < s.length() && s.charAt(p) != '"') {
			char c = s.charAt(p++);
			if (c == '\\' && p < s.length()) {
				c = s.charAt(p++);
				if (c == 'n')
					c = '\n';
			}
			b.append(c);
		}
		expect('"');
		return b.toString();
	}

	private int skip() {
		while (p < s.length()) {
			char c = s.charAt(p);
			if (c == '#') {
				while (p < s.length() && s.charAt(p) != '\n')
					p++;
			} else if (Character.isWhitespace(c) || c == ',') {
				p++;
			} else {
				break;
			}
		}
		return p;
	}

	private void expect(char c) {
		if (skip() >= s.length() || s.charAt(p) != c)
			throw error("'" + c + "' expected");
		p++;
	}

	private IllegalArgumentException error(String what) {
		int line = 1;
		for (int i = 0; i < p && i < s.length(); i++)
			if (s.charAt(i) == '\n')
				line++;
		return new IllegalArgumentException(what + " at line " + line);
	}

	/** One-line text form of a node; binary data shows as <bin N>. */
	public static String format(TxNode n) {
		StringBuilder b = new StringBuilder("[");
		for (int i = 0; i < n.getValuesCount(); i++)
			b.append(i > 0 ? ", " : "").append(n.valueAt(i));
		b.append(']');
		for (int i = 0; i < n.msgsSize(); i++) {
			String m = n.msgAt(i) == null ? "" : n.msgAt(i);
			b.append(" \"").append(m.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")).append('"');
		}
		if (n.binData != null)
			b.append(" <bin ").append(n.binData.length).append('>');
		if (n.childrenSize() > 0) {
			b.append(" {");
			for (int i = 0; i < n.childrenSize(); i++)
				b.append(' ').append(format(n.childAt(i)));
			b.append(" }");
		}
		return b.toString();
	}
}
