/*
 * Splits a character stream into markup tokens for a parser that looks ahead by token: tag
 * delimiters, names, quoted strings, '=', '/', whitespace, text, comments, CDATA, directives and
 * processing instructions. Two rings work together. get() pulls characters through a nine-slot
 * character ring. getTok() scans one token into the current slot of a token ring, returns the type
 * that slot held and moves on, so peekTok(i) sees i tokens ahead. A flag set by '<' and cleared by
 * '>' decides whether characters become tag parts or text, and setInput must run before any peek
 * or get.
 */
package is.meldetix.xml;

import java.io.IOException;
import java.io.Reader;
import java.util.Stack;

final class MarkupTokenizer {

	/**
	 * Token type codes kept in TokInfo.tok; they start at 1 so that 0 can mean "no type chosen
	 * yet" inside getTok.
	 */
	public static final int LTSIGN_TOK = 1;
	public static final int GTSIGN_TOK = 2;
	public static final int EQUAL_TOK = 3;
	public static final int STRING_TOK = 4;
	public static final int NAME_TOK = 5;
	public static final int DIRECTIVE_TOK = 6;
	public static final int COMMENT_TOK = 7;
	public static final int SLASH_TOK = 8;
	public static final int TEXT_TOK = 9;
	public static final int CDATA_TOK = 10;
	public static final int INSTRUCTION_TOK = 11;
	public static final int SPACE_TOK = 12;
	public static final int EOF_TOK = 13;

	/**
	 * A reader result of -1 is stored as this char, so every scanner tests for the end with peek()
	 * == EOF_CHAR.
	 */
	private static final char EOF_CHAR = 0;

	private boolean verbose;
	/**
	 * True from a '<' token until the next '>' token; while set, getTok reads names, strings, '=',
	 * '/' and spaces instead of text.
	 */
	private boolean in_tag;
	/**
	 * Set by a "[xsl:" or "[/xsl:" opener in alternate XSL mode so that the next ']' closes the
	 * tag the way '>' does.
	 */
	private boolean in_xsl_tag;

	/**
	 * Ring of the next nine input characters, with the current one at nextPos; nine covers the
	 * farthest look, peek(2, 7) for "[CDATA[", which reaches offset 8.
	 */
	private char[] nextChar;
	private int nextPos;
	/**
	 * Ring of scanned tokens; slot tokPos holds the next token to hand out, and get() counts line
	 * and column into that same slot.
	 */
	private TokInfo[] tokInfo;
	private int tokPos;

	private Reader in;
	private StringBuffer buffer;

	private ParserConfig config;

	Stack tag_stack;

	/**
	 * lookahead is the token ring size and must be at least 1, since get() and getTok() index slot
	 * tokPos; peekTok(i) and peekString(i) are valid for i below it.
	 */
	public MarkupTokenizer(int lookahead, ParserConfig config) {
		tag_stack = new Stack();
		nextChar = new char[9];
		nextPos = 0;
		tokPos = 0;
		this.config = config;
		this.tokInfo = new TokInfo[lookahead];
		for (int i = 0; i < lookahead; i++) {
			this.tokInfo[i] = new TokInfo();
		}
	}

	/**
	 * Fills the character ring first, and those first get() calls return the empty initial slots;
	 * it then scans lookahead tokens, after which tokPos has wrapped back to 0 and slot 0 holds
	 * the first token.
	 */
	public void setInput(Reader in) throws ParseException, IOException {
		this.in = in;
		for (int i = 0; i < nextChar.length; i++) {
			get();
		}
		for (int i = 0; i < tokInfo.length; i++) {
			getTok();
		}
	}

	/**
	 * Only characters consumed after this call land in buffer, which expected() searches to quote
	 * the failing line.
	 */
	public final void setVerbose(boolean flag) {
		verbose = flag;
		if (flag && buffer == null) {
			buffer = new StringBuffer(4096);
		}
	}

	private final char peek() {
		return nextChar[nextPos];
	}

	public final String getTokType(int tok) {
		String s = null;
		switch (tok) {
		case LTSIGN_TOK:
			s = "<";
			break;
		case GTSIGN_TOK:
			s = ">";
			break;
		case EQUAL_TOK:
			s = "=";
			break;
		case STRING_TOK:
			s = "string";
			break;
		case NAME_TOK:
			s = "name";
			break;
		case DIRECTIVE_TOK:
			s = "directive";
			break;
		case COMMENT_TOK:
			s = "comment";
			break;
		case SLASH_TOK:
			s = "/";
			break;
		case TEXT_TOK:
			s = "text";
			break;
		case CDATA_TOK:
			s = "CDATA";
			break;
		case INSTRUCTION_TOK:
			s = "instruction";
			break;
		case SPACE_TOK:
			s = "space";
			break;
		case EOF_TOK:
			s = "EOF";
			break;
		default:
			s = "";
		}
		return s;
	}

	/**
	 * Character i places past the current one; i must stay below 9 or the index wraps onto
	 * characters already queued earlier.
	 */
	private final char peek(int i) {
		return nextChar[(nextPos + i) % nextChar.length];
	}

	private final String peek(int start, int n) {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < n; i++) {
			s.append(peek(i + start));
		}
		return s.toString();
	}

	/**
	 * Returns the current character and refills its slot from the reader, so the ring keeps
	 * holding the next nine; line and column are counted on the returned character.
	 */
	private final char get() throws IOException {
		TokInfo t = this.tokInfo[tokPos];
		char result = nextChar[nextPos];
		int c = in.read();
		if (c != -1) {
			nextChar[nextPos] = (char) c;
		} else {
			nextChar[nextPos] = EOF_CHAR;
		}
		nextPos = (nextPos + 1) % nextChar.length;
		if (result == '\n') {
			t.lineNo++;
			t.linePos = 0;
		} else {
			t.linePos++;
		}
		if (verbose) {
			if (result != EOF_CHAR) {
				buffer.append(result);
			}
		}
		return result;
	}

	private final void get(StringBuffer s, int count) throws IOException {
		for (int i = 0; i < count; i++) {
			s.append(get());
		}
	}

	public final int peekTok() {
		return this.tokInfo[tokPos].tok;
	}

	public final int peekTok(int i) {
		return this.tokInfo[(tokPos + i) % this.tokInfo.length].tok;
	}

	public final String peekString() {
		return this.tokInfo[tokPos].nextString.toString();
	}

	public final String peekString(int i) {
		return this.tokInfo[(tokPos + i) % this.tokInfo.length].nextString.toString();
	}

	/**
	 * Returns the next token's text, then consumes that token.
	 */
	public final String getString() throws ParseException, IOException {
		String result = peekString();
		getTok();
		return result;
	}

	public final void expected(char ch) throws ParseException {
		expected(ch + "");
	}

	/**
	 * Returns line x counting from 1; for x below 1 or beyond the last newline it returns the text
	 * after the last newline. Example: for "a\nb\nc" and x = 2, the second newline is at index 3
	 * with i at 2, so "b" is returned.
	 */
	private static final String getLine(String s, int x) {
		int i = 0;
		int l = 0;
		for (int j = s.indexOf("\n"); j >= 0; j = s.indexOf("\n", i)) {
			if (++l == x) {
				return s.substring(i, j);
			}
			i = j + 1;
		}
		return s.substring(i);
	}

	/**
	 * Always throws. The position comes from the next token's slot, and the line text is quoted
	 * only in verbose mode, otherwise it is null.
	 */
	public final void expected(String ch) throws ParseException {
		int line = this.tokInfo[tokPos].lineNo;
		int column = this.tokInfo[tokPos].linePos;
		String current_line = null;
		if (verbose) {
			current_line = getLine(buffer.toString(), line);
		}
		throw new ParseException("Expected " + ch + " but got \"" + peekString() + "\"", line, column, current_line);
	}

	/**
	 * Checks the next token's type without consuming it.
	 */
	public final void assertTok(int token) throws ParseException {
		if (peekTok() != token) {
			expected(getTokType(token));
		}
	}

	/**
	 * Reads from the opening quote to the next identical quote, keeping both; end of input before
	 * the closing quote throws.
	 */
	private final void readString(StringBuffer s) throws ParseException, IOException {
		char start = get();
		s.append(start);
		while ((peek() != EOF_CHAR) && (peek() != start)) {
			s.append(get());
		}
		if (peek() == EOF_CHAR) {
			expected(start);
		}
		s.append(get());
	}

	private final void readSpace(StringBuffer s) throws IOException {
		s.append(get());
		while (Character.isWhitespace(peek())) {
			s.append(get());
		}
	}

	/**
	 * Serves both "<!" and "<?": appends the two opening characters, then reads up to and
	 * including the first '>'; end of input first throws.
	 */
	private final void readDirective(StringBuffer s) throws ParseException, IOException {
		get(s, 2);
		while ((peek() != EOF_CHAR) && (peek() != '>')) {
			s.append(get());
		}
		if (peek() == EOF_CHAR) {
			expected(">");
		}
		s.append(get());
	}

	private final void readText(StringBuffer s) throws ParseException, IOException {
		if (config.getReadAlternateXSL()) {
			while ((peek() != EOF_CHAR) && (peek() != '<') && (peek() != '>') && !peek(0, 5).equals("[xsl:") && !peek(0, 6).equals("[/xsl:")) {
				s.append(get());
			}
		} else {
			while ((peek() != EOF_CHAR) && (peek() != '<') && (peek() != '>')) {
				s.append(get());
			}
		}
	}

	/**
	 * The first character is taken unconditionally, so a name has at least one character; reading
	 * stops at whitespace, '/', '>', '=', end of input and, in alternate XSL mode, ']'.
	 */
	private final void readName(StringBuffer s) throws ParseException, IOException {
		s.append(get());
		if (config.getReadAlternateXSL()) {
			while ((peek() != EOF_CHAR) && (!Character.isWhitespace(peek())) && (peek() != '/') && (peek() != '>') && (peek() != '=') && (peek() != ']')) {
				s.append(get());
			}
		} else {
			while ((peek() != EOF_CHAR) && (!Character.isWhitespace(peek())) && (peek() != '/') && (peek() != '>') && (peek() != '=')) {
				s.append(get());
			}
		}

		/* Microsoft Word mode: drop a single-letter namespace prefix,
		 * e.g. "o:p" becomes "p".
		 */
		if (config.getMicrosoftWord() && s.toString().indexOf(":") == 1) {
			s.delete(0, 2);
		}

	}

	/**
	 * Keeps the whole section, delimiters included. Example "<![CDATA[a]b]]>": the ']' after 'a'
	 * is followed by 'b', so scanning goes on; the next ']' is followed by "]>", so the loop
	 * breaks and get(s, 2) appends "]>".
	 */
	private final void readCDATA(StringBuffer s) throws ParseException, IOException {
		get(s, 9);
		while (true) {
			while ((peek() != EOF_CHAR) && (peek() != ']')) {
				s.append(get());
			}
			if (peek() == EOF_CHAR) {
				expected("]]>");
			}
			s.append(get());
			if (peek() == ']' && peek(1) == '>') {
				break;
			}
		}
		get(s, 2);
	}

	/**
	 * Consumes "<!--" and ends at two or more dashes followed by optional whitespace and '>', so
	 * "-- >" and "--->" also close the comment. Dashes after the second are dropped, and the
	 * closing '>' is appended after the loop.
	 */
	private final void readComment(StringBuffer s) throws ParseException, IOException {
		get(s, 4);
		while (true) {
			while ((peek() != EOF_CHAR) && (peek() != '-') && (peek() != '<')) {
				s.append(get());
			}
			if (peek() == EOF_CHAR) {
				expected("-->");
			}
			if (peek() == '<') {
				s.append(get());
			} else {
				s.append(get());
				if (peek() == '-') {
					s.append(get());
					// More dashes before the end are dropped, so "--->" is kept as "-->"
					while (peek() == '-') {
						get();
					}
					while (Character.isWhitespace(peek())) {
						s.append(get());
					}
					if (peek() == '>') {
						break;
					}
				}
			}
		}
		s.append(get());
	}

	/**
	 * Scans one token into slot tokPos and returns the type that slot held before, which is the
	 * token the caller is consuming; the slot then holds the token lookahead places ahead.
	 */
	public final int getTok() throws ParseException, IOException {

		/*
		 * Carry the line position over from the previous token slot.
		 */
		if (this.tokInfo.length > 1) {
			int pos = tokPos - 1;
			if (pos < 0) {
				pos = tokInfo.length - 1;
			}
			this.tokInfo[tokPos].lineNo = this.tokInfo[pos].lineNo;
			this.tokInfo[tokPos].linePos = this.tokInfo[pos].linePos;
		}

		StringBuffer str = this.tokInfo[tokPos].nextString;
		str.setLength(0);

		int tok = 0;
		// Every branch below sets a nonzero type, so one pass yields one token.
		while (tok == 0) {
			if (peek() == EOF_CHAR) {
				tok = EOF_TOK;
				str.setLength(0);
				str.append("EOF");
			} else if (peek() == '<') {
				str.setLength(0);
				if (peek(1) == '!') {
					if (peek(2) == '-' && peek(3) == '-') {
						readComment(str);
						tok = COMMENT_TOK;
					} else if (peek(2, 7).equals("[CDATA[")) {
						tok = CDATA_TOK;
						readCDATA(str);
					} else {
						tok = DIRECTIVE_TOK;
						readDirective(str);
					}
				} else if (peek(1) == '?') {
					tok = INSTRUCTION_TOK;
					readDirective(str);
				} else {
					tok = LTSIGN_TOK;
					str.append(get());
					in_tag = true;
				}
			} else if (peek() == '>') {
				tok = GTSIGN_TOK;
				str.setLength(0);
				str.append(get());
				in_tag = false;
			} else if (config.getReadAlternateXSL() && in_xsl_tag && peek() == ']') {
				tok = GTSIGN_TOK;
				str.setLength(0);
				str.append(">");
				get();
				in_tag = false;
				in_xsl_tag = false;
			} else if (config.getReadAlternateXSL() && (peek(0, 5).equals("[xsl:") || peek(0, 6).equals("[/xsl:"))) {
				tok = LTSIGN_TOK;
				str.setLength(0);
				get();
				str.append("<");
				in_tag = true;
				in_xsl_tag = true;
			} else {
				if (in_tag) {
					if (peek() == '/') {
						tok = SLASH_TOK;
						str.append(get());
					} else if (peek() == '=') {
						tok = EQUAL_TOK;
						str.append(get());
					} else if (peek() == '"' || peek() == '\'') {
						tok = STRING_TOK;
						readString(str);
					} else {
						if (Character.isWhitespace(peek())) {
							tok = SPACE_TOK;
							readSpace(str);
						} else {
							readName(str);
							tok = NAME_TOK;
						}
					}
				} else {
					// Outside a tag, everything up to the next markup character becomes one text
					// token.
					readText(str);
					tok = TEXT_TOK;
				}
			}
		}
		int result = this.tokInfo[tokPos].tok;
		this.tokInfo[tokPos].tok = tok;
		tokPos = (tokPos + 1) % tokInfo.length;
		return result;
	}
}
