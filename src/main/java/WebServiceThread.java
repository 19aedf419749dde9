/*
 * Loads a web service definition resource, builds an XML request from request-record fields, POSTs
 * it with a soapAction header, and parses the XML response into answer records. In run, each
 * request record is turned into text by interpreting the outputTree opcodes, sent with up to five
 * redirects, and then handed to parseDocument. Parsing has two phases. First the response is
 * tokenized into an opcodes list and an interned nameTable. Then runOps replays those entries,
 * using elementStack, matchesPath and notifyMatches to decide where values go in the template, and
 * commitNode stores each answer record. Progress, success and failure reach the callback through
 * reportWorkerResult codes 0, 1 and 2.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStoreException;

class WebServiceThread extends Thread {
	/**
	 * Names the definition resource, which is opened by its decimal string.
	 */
	private int resourceId;
	private AppCanvas callback;
	private ItemGroup filter;
	/**
	 * When true, only requestStore.current is sent, once; otherwise every record matching filter
	 * is sent in turn.
	 */
	private boolean currentOnly;
	
	/**
	 * Body of the HTTP 200 response; the parser reads it one byte at a time.
	 */
	private InputStream responseStream;
	/**
	 * Checked before each raw byte is read, so setting it aborts parsing with an IOException whose
	 * report run suppresses.
	 */
	public boolean cancelled;
	/**
	 * Set by popElement when the outermost element closes, which ends the tokenizing loop.
	 */
	private boolean done;
	/**
	 * One character of lookahead; zero means nothing is pending.
	 */
	private char pushback;
	
	//  Shared storage for parser:
	private StringBuffer textBuf;
	private StringBuffer nameBuf;
	/**
	 * With valueIndexes, a parallel stack of the namespace declarations in scope: the hash of the
	 * declared prefix ("" for a default xmlns) and its URI's index in stringTable, or -1.
	 */
	private IntStack nameHashes;
	private IntStack valueIndexes;
	/**
	 * For each open element, how many namespace declarations it pushed, so popElement can discard
	 * them.
	 */
	private IntStack attrCounts;
	/**
	 * Name ids of open elements while tokenizing; emptied and reused for the path during replay.
	 */
	private IntStack elementStack;
	/**
	 * One entry per open element holding its accumulated trimmed text, or null if it has none.
	 */
	private Vector textStack;
	private Vector attrPrefixes;
	private Vector attrLocalNames;
	private Vector attrValues;
	/**
	 * Namespace URIs. The first namespaceCount are declared on the request root as prefixes a, b,
	 * and so on.
	 */
	private String[] stringTable;
	private String[] tagNames;
	private String[] constants;
	
	/**
	 * Byte program that notifyMatches interprets to route response values into fields.
	 */
	private byte[] template;
	
	private VersionedRecordStore requestStore;
	private VersionedRecordStore answerStore;
	private ItemGroup requestRecord;
	private ItemGroup answerRecord;
	private IntStack keys;
	
	/**
	 * Element-id path, compared against open elements below the first two levels to decide where
	 * one answer record ends.
	 */
	private IntStack pathStack;
	private byte updateMode;
	private byte onMissing;
	private short maxRecords;
	private short recordCount;
	
	/**
	 * Recorded parse events. The low two bits give the kind (0 start, 1 end, 2 attribute), 4 marks
	 * an end carrying text, 8 an href and 16 an id, and the high 16 bits index nameTable. Start
	 * and attribute words are followed by one operand word.
	 */
	private IntStack opcodes;
	private Vector nameTable;
	private byte ignoreNamespaces;
	private byte collapseWhitespace;
	private boolean lastWasSpace;
	
	public void run() {
		DataInputStream definition = null;
		HttpConnection httpConnection = null;
		String endpoint;
		String actionUrl;
		
		// Cleared at start and set to 1 only after every request has succeeded.
		AppCanvas.globals[1].value = 0;
		
		try {
			// The definition fields are read in a fixed order that must match how the resource was
			// written.
			definition = AppCanvas.openResource(resourceId + "");
	        
			actionUrl = definition.readUTF();
			endpoint = definition.readUTF();
			ignoreNamespaces = definition.readByte();
			collapseWhitespace = definition.readByte();
			short fs = definition.readShort();
			// A store index of -1 means no store.
			requestStore = (fs == -1 ? null : DateUtil.recordStores[fs]);
			int templateLen = definition.readInt();
			byte[] outputTree = new byte[templateLen];
			definition.read(outputTree, 0, templateLen);
			int namespaceCount = definition.readInt();
			fs = definition.readShort();
			answerStore = (fs == -1 ? null : DateUtil.recordStores[fs]);
			int altLen = definition.readInt();
			template = new byte[altLen];
			definition.read(template, 0, altLen);
			updateMode = definition.readByte();
			onMissing = definition.readByte();
			maxRecords = definition.readShort();
			int pathLen = definition.readByte();
			pathStack = new IntStack();
			for (int i = 0; i < pathLen; i++) {
				// Each path element is two bytes combined as high<<16 | low, the same layout as
				// the name ids from findNameId.
				int element = (definition.readByte() << 16) | definition.readByte();
				pathStack.push(element);
			}

			stringTable = readStringArray(definition);
			tagNames = readStringArray(definition);
			constants = readStringArray(definition);
			definition.close();
			definition = null;
			
			keys = new IntStack();
			
			if (requestStore != null) {
				if (currentOnly)
					requestRecord = requestStore.current;
				else
					requestRecord = requestStore.firstMatch(filter);
				if (requestRecord == null)
					throw new Exception("No data to send to web service");
			}

			// Each pass builds, sends and parses one request. A single pass is made when
			// currentOnly is set, when there is no request store, or when maxRecords is reached;
			// otherwise the loop advances to the next matching request record.
			while (true) {
				StringBuffer outBuf = new StringBuffer(1000);
				outBuf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
				
				int i = 0;
				
				for (int iLen = outputTree.length; i < iLen; ) {
					// Opcodes: 0 opens a tag without its '>', 1 closes a tag, 2 starts an
					// attribute, 3 writes a value, and 4 emits the '>' ending a start tag, so
					// attributes can come between 0 and 4.
					int opcode = outputTree[i++];
					
					switch (opcode) {
					case 0: case 1:
						outBuf.append("<");
						if (opcode == 1)
							outBuf.append("/");
						appendTagName(outBuf, outputTree[i++], outputTree[i++]);
						// i equals 3 only after the first opcode and its two name bytes, so only
						// the first element written receives the xmlns declarations. For example,
						// namespaceCount 2 yields xmlns:a and xmlns:b.
						if (opcode == 1) {
							outBuf.append(">");
						} else if (i == 3) {
							//  The root element carries the namespace declarations.
							char namespaceLetter = 'a';
							
							for (int j = 0; j < namespaceCount; j++) {
								outBuf.append(" xmlns:");
								outBuf.append(namespaceLetter);
								outBuf.append("=\"");
								outBuf.append(stringTable[j]);
								outBuf.append('"');
								namespaceLetter++;
							}
						}
						break;
					case 2:
						outBuf.append(' ');
						appendTagName(outBuf, outputTree[i++], outputTree[i++]);
						outBuf.append("=\"");
					// Case 2 falls through so that the attribute value is written by this code;
					// the closing quote is added at the end.
					case 3:
						// For kind 0, source indexes constants. Otherwise a negative source
						// selects AppCanvas.globals[-source] and a non-negative one selects a
						// field of requestRecord.
						int source = outputTree[i++];
						int kind = outputTree[i++];
						
						if (kind == 0) {
							outBuf.append(constants[source]);
						} else {
							BaseItem field = (source < 0 ? AppCanvas.globals[-source] :
								requestRecord.values[source]);

							switch (kind) {
							case 1:
								// Escapes the five XML special characters so field text cannot end
								// element content or a quoted attribute value.
								for (int j = 0, len = field.defaultText.length(); j < len; j++) {
									char c = field.defaultText.charAt(j);
									
									switch (c) {
									case '<':
										outBuf.append("&lt;");
										break;
									case '>':
										outBuf.append("&gt;");
										break;
									case '\'':
										outBuf.append("&apos;");
										break;
									case '"':
										outBuf.append("&quot;");
										break;
									case '&':
										outBuf.append("&amp;");
										break;
									default:
										outBuf.append(c);
									}
								}
								break;
							case 2:
								outBuf.append(Long.toString(field.value));
								break;
							case 3:
								outBuf.append(Long.toString(field.value));
								outBuf.append(".0");
								break;
							case 4:
								// Integer division truncates, so 123456 is written as "12".
								outBuf.append(Long.toString(field.value / 10000));
								break;
							case 5:
								// Kinds 5 to 8 delegate to FormItem.formatValue, each with its own
								// fixed format string.
								outBuf.append(FormItem.formatValue(field, requestRecord, 0, "\1\2\1\1\uffff\0\4\0\0", 0));
								break;
							case 6:
								outBuf.append(FormItem.formatValue(field, requestRecord, 0, "\1\2\1\6\uffff\0\5\1\0-\42\0-\45", 0));
								break;
							case 7:
								outBuf.append(FormItem.formatValue(field, requestRecord, 0, "\1\2\1\6\uffff\0\5\53\0:\54\0:\55", 0));
								break;
							case 8:
								outBuf.append(FormItem.formatValue(field, requestRecord, 0, "\1\2\1\6\uffff\0\13\1\0-\42\0-\45\0T\53\0:\54\0:\55", 0));
								break;
							case 9:
								outBuf.append((field.value == 0 ? "false" : "true"));
								break;
							}
						}
						if (opcode == 2)
							outBuf.append('"');
						break;
					case 4:
						outBuf.append(">");
					}
				}
				
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bytes);
				// writeUTF prepends a two-byte length and throws if the encoded text exceeds 65535
				// bytes.
				out.writeUTF(outBuf.toString());
				out.close();
				outBuf = null;
				
				byte[] httpBytes = bytes.toByteArray();
				// Excludes that prefix: a 300-byte body gives a 302-byte array and len 300.
				int len = httpBytes.length - 2;
	
				callback.reportWorkerResult(this, 0, "Talking to the server", false);
				
				try {
					int redirects = 0;
					while (true) {
						// Each attempt opens a new connection and resends the whole body.
						httpConnection = (HttpConnection) Connector.open(endpoint);
						httpConnection.setRequestMethod("POST");
	
						httpConnection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
						httpConnection.setRequestProperty("Content-Length", "" + len);
						httpConnection.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
						httpConnection.setRequestProperty("soapAction", actionUrl);
						OutputStream httpOutputStream = httpConnection.openOutputStream();
						//  Skip the two-byte length prefix written by writeUTF.
						httpOutputStream.write(httpBytes, 2, len);
						httpOutputStream.flush();
						httpOutputStream.close();
						httpOutputStream = null;
						
						callback.reportWorkerResult(this, 0, "Waiting for Response", false);

						int httpResponseCode = httpConnection.getResponseCode();
						
						if (httpResponseCode == HttpConnection.HTTP_OK) {
							responseStream = httpConnection.openInputStream();
							break;
						} else if ((httpResponseCode < HttpConnection.HTTP_MOVED_PERM ||
									 httpResponseCode > HttpConnection.HTTP_SEE_OTHER) && httpResponseCode != HttpConnection.HTTP_TEMP_REDIRECT) {
							// Any status other than 200, 301 to 303 or 307 fails with the server's
							// message.
							throw new Exception(httpConnection.getResponseMessage());
						} else if (redirects >= 5) {
							throw new Exception("More than 5 redirects");
						} else {
							++redirects;
							// The Location header becomes the endpoint for the next attempt.
							endpoint = httpConnection.getHeaderField("Location");
							httpConnection.close();
						}
					}
					
				} catch (Exception ex) {
					// Some exceptions carry no message, so the class name is reported instead.
					if (ex.getMessage() == null)
						throw new Exception("Cannot talk to server (" + ex.getClass().getName() + ')');
					throw ex;
				}
				
				callback.reportWorkerResult(this, 0, "Reading Response", false);
				parseDocument();
				if (requestRecord == null || currentOnly || recordCount >= maxRecords)
					break;
				
				// The next request record is fetched before this response's stream and connection
				// are closed.
				requestRecord = requestStore.nextMatch(requestRecord, filter, keys);
				
				if (responseStream != null) {
					responseStream.close();
					responseStream = null;
				}

				if (httpConnection != null) {
					httpConnection.close();
					httpConnection = null;
				}
				
				if (requestRecord == null)
					break;
			}

			AppCanvas.globals[1].value = 1;
			callback.reportWorkerResult(this, 1, "", false);
		} catch (Exception ex) {
			// Failures caused by cancellation are not reported.
			if (!cancelled)
				callback.reportWorkerResult(this, 2, AppCanvas.describeError("Error running Web Service", ex), false);
		}

		// Runs on both the success and failure paths; definition is already null if it was read
		// fully.
		AppCanvas.closeQuietly(definition);
		
		try {
			if (responseStream != null)
				responseStream.close();
	
			if (httpConnection != null)
				httpConnection.close();
		} catch (Exception ignore) {}
	}
	
	void appendTagName(StringBuffer buf, int namespaceId, int nameId) {
		if (namespaceId != 0) {
			// Namespace id 1 becomes prefix "a:", 2 becomes "b:", and 0 writes no prefix.
			buf.append((char) ('a' + (namespaceId - 1)));
			buf.append(":");
		}
		buf.append(tagNames[nameId]);
	}
	
	static String[] readStringArray(DataInputStream stream) throws IOException {
		// An int count followed by that many UTF strings.
		int count = stream.readInt();
		String[] result = new String[count];

		for (int i = 0; i < count; i++)
			result[i] = stream.readUTF();
		
		return result;
	}
	
	private final void parseDocument() throws Exception {
		
		// All parser state is rebuilt for each response, because run may parse several.
		textBuf = new StringBuffer();
		nameBuf = new StringBuffer();
		attrPrefixes = new Vector();
		attrLocalNames = new Vector();
		attrValues = new Vector();
		nameHashes = new IntStack();
		valueIndexes = new IntStack();
		attrCounts = new IntStack();
		elementStack = new IntStack();
		textStack = new Vector();
		opcodes = new IntStack();
		// A response yields at least two words per element, so the buffer starts larger.
		opcodes.initialCapacity = 100;
		nameTable = new Vector();
		
		done = false;
		
		if (answerStore != null) {
			// Answers going to the request's own store are written into the request record itself,
			// and matchesPath then never splits records.
			if (requestStore == answerStore)
				answerRecord = requestRecord;
			else
				answerRecord = answerStore.createRecord(null);
		}
		
		while (!done) {
			// Whitespace between markup is skipped; text is collected only inside an element.
			char c = readNonSpace();
			
			if (c == '<') {
				c = readChar();
				
				switch (c) {
				case '/':  parseEndTag();  break;
				case '?':  readUntil("?>", false, false);  break;    //  "Processing Instruction"
				case '!':
					switch (readChar()) {
					case '-':
						expect('-');
						readUntil("-->", false, false);
						break;
					case '[':
						expect('C');
						expect('D');
						expect('A');
						expect('T');
						expect('A');
						expect('[');
						// CDATA is kept verbatim, without entity decoding, and appended to the
						// current element's text.
						readUntil("]]>", true, false);
						flushText();
						break;
					default:
						skipDeclaration();
					}
					break;
				// Pushes the first name character back for readName.
				default:  pushback = c;  if (!parseStartTag()) return;
				}
			} else if (elementStack.size > 0) {
				// The first text character is pushed back, text is read up to '<' with entities
				// decoded, and '<' is pushed back so the next pass sees the tag.
				pushback = c;
				readUntil("<", true, true);
				pushback = '<';
				flushText();
			} else
				throwBadResponse();
		}

		// Replay reuses elementStack for the path, so it starts empty.
		elementStack.size = 0;
		runOps(0, 0);
		// Stores the answer record that was still open when the replay ended.
		commitNode();
	}
	
	/**
	 * Replays opcodes from ofs until the element started there closes, or over the whole document
	 * when baseDepth is 0. An href start tag recursively replays the element whose id matches, at
	 * the referring element's level. In that replay the first start tag reuses the referrer's
	 * elementStack entry, and its end tag leaves the stack alone.
	 */
	void runOps(int ofs, int baseDepth) throws Exception {
		int depth = baseDepth;
		
		do {
			int operator = opcodes.data[ofs++];
			int nameIndex = operator >> 16;
			
			switch (operator & 3) {
			case 0:  // start tag
				int elIndex;
				if (depth != baseDepth || baseDepth == 0) {
					elIndex = opcodes.data[ofs];
					elementStack.push(elIndex);
	
					// False once maxRecords is reached; this replay level stops.
					if (!matchesPath())
						return;
				} else
					elIndex = elementStack.data[depth];
				
				++depth;
				++ofs;
	
				if ((operator & 8) != 0)
					runOps(findElementId(nameIndex), depth - 1);
				break;
			case 1:  // end tag
				// Only end words written by parseEndTag for elements with text have bit 4, and the
				// text is delivered while the element is still on elementStack.
				if ((operator & 4) != 0)
					notifyMatches(0, false, (String) nameTable.elementAt(nameIndex));
				if (depth != baseDepth + 1 || baseDepth == 0)
					elementStack.pop();
				--depth;
				break;
			case 2:  // attribute tag
				// Attribute words carry the value's nameTable index high and are followed by the
				// attribute's name id.
				int attrNameIndex = opcodes.data[ofs++];
				String attrValue = (String) nameTable.elementAt(nameIndex);
				notifyMatches(attrNameIndex, true, attrValue);
				break;
			} // switch operator

		} while (depth > baseDepth);
	}
	
	/**
	 * Scans linearly for a start word with bit 16 whose interned id equals nameIndex, stepping
	 * over the operand words of start and attribute entries. For example, href="#x" interns "x"
	 * and finds the element with id="x".
	 */
	int findElementId(int nameIndex) throws Exception {
		for (int i = 0; i < opcodes.size; i++) {
			int operator = opcodes.data[i];
			int test = operator >> 16;
			
			switch (operator & 3) {
			case 0:
				if ((operator & 16) != 0 && test == nameIndex)
					return i;
				++i;
				break;
			case 2:
				++i;
				break;
			}
		}
		
		throw new Exception("Missing element ID in response message");
	}
	
	int internName(String name) {
		// Equal strings share one index, so id and href values can be compared as ints.
		for (int i = 0; i < nameTable.size(); i++)
			if (((String) nameTable.elementAt(i)).equals(name))
				return i;
		
		nameTable.addElement(name);
		return nameTable.size() - 1;
	}
	
	boolean matchesPath() throws Exception {
		// Records split only when answers go to a separate store and the open depth is the path
		// length plus two. For example, a one-element path splits at a stack size of 3.
		if (elementStack.size - 2 != pathStack.size ||
			answerStore == null || answerStore == requestStore)
			return true;
		
		for (int i = 0; i < pathStack.size; i++)
			if (elementStack.data[i + 2] != pathStack.data[i] &&
				pathStack.data[i] != 2)  // Not a wildcard?
				return true;
		
		// The first match keeps the record made in parseDocument. Later matches commit the
		// previous record and start a new one, up to maxRecords.
		if (recordCount > 0) {
			commitNode();
			
			if (recordCount >= maxRecords)
				return false;
			
			answerRecord = answerStore.createRecord(null);
		}
		
		++recordCount;
		return true;
	}
	
	void flushText() {
		// Chunks are trimmed and then joined without a separator: "  ab " followed by CDATA "cd"
		// gives "abcd". Whitespace-only chunks leave the entry null.
		String dataStr = textBuf.toString().trim();
		textBuf.setLength(0);
		if (dataStr.length() > 0) {
			String oldStr = (String) textStack.lastElement();
			if (oldStr != null)
				dataStr = oldStr + dataStr;
			textStack.setElementAt(dataStr, textStack.size() - 1);
		}
	}

	void commitNode() throws Exception {
		if (answerRecord == null)
			return;

		// Mode 64 stores unconditionally. Otherwise an existing matching record is searched for:
		// mode 1 copies its bytes into answerRecord and stores a revision, and mode 2 removes it.
		if (updateMode != 64) {
			try {
				ItemGroup found = answerStore.search(answerRecord, null, false, false, false, true, false, true);
				if (updateMode == 1) {
					answerRecord.bytes = found.bytes;
					answerStore.storeRevision(answerRecord, keys);
				} else if (updateMode == 2)
					answerStore.remove(answerRecord);
			} catch (RecordStoreException ex) {
				if (ex != VersionedRecordStore.notFound)
					throw ex;
				// When no match exists, the record is stored only if onMissing is 0; other record
				// store errors propagate.
				if (onMissing == 0)
					answerStore.storeRevision(answerRecord, keys);
			}
		} else
			answerStore.storeRevision(answerRecord, keys);

		// Clearing the record makes a repeated call a no-op.
		answerRecord = null;
	}
	
	boolean parseStartTag() throws Exception {
		int attrCount = 0;
		
		// read tag and attributes
		
		int prefixIndex = readName();
		String localName = nameBuf.toString();
		// readName returns the colon position, so "soap:Body" gives 4, prefix "soap" and local
		// name "Body"; 0 means no prefix.
		String prefix = localName.substring(0, prefixIndex);
		if (prefixIndex != 0)
			localName = localName.substring(prefixIndex + 1);
		
		boolean closed = false;
		
		while (true) {
			char c = readNonSpace();
			
			if (c == '/') {
				closed = true;
	            expect('>');
	            break;
	        } else if (c == '>') {
	            // Resets the text buffer so the element's content starts fresh.
	            textBuf.setLength(0);
	            break;
	        }
	
	        pushback = c;
	        prefixIndex = readName();
	        String attrLocalName = nameBuf.toString();
	        String attrPrefix = attrLocalName.substring(0, prefixIndex);
	        if (prefixIndex != 0)
	            attrLocalName = attrLocalName.substring(prefixIndex + 1);
	        
	        // Pushing back the next non-space character lets whitespace before '=' be skipped.
	        pushback = readNonSpace();
	        expect('=');
	        char attrQuote = readNonSpace();
	        
	        textBuf.setLength(0);
	        
	        if (attrQuote == '"')
	            readUntil("\"", true, true);
	        else if (attrQuote == '\'')
	            readUntil("'", true, true);
	        else throwBadResponse();
	
	        String attrValue = textBuf.toString();
	        // xmlns and xmlns:p are namespace declarations; every other attribute is collected.
	        if (!attrPrefix.equals("xmlns") && (attrPrefix.length() != 0 || !attrLocalName.equals("xmlns"))) {
	            attrPrefixes.addElement(attrPrefix);
	            attrLocalNames.addElement(attrLocalName);
	            attrValues.addElement(attrValue);
	        } else {
	        	String attrKey = (attrPrefix.length() == 0 ? "" : attrLocalName);
	            nameHashes.push(attrKey.hashCode());
	            // A URI missing from stringTable gives -1, which findNameId turns into prefix
	            // index 0.
	            valueIndexes.push(indexOf(stringTable, attrValue));
	            ++attrCount;
	        }
	    }
	    
		// Resolved after the declarations so that the element's own xmlns attributes apply to its
		// name.
		int nameIndex = findNameId(prefix, localName, false);
		elementStack.push(nameIndex);
		attrCounts.push(attrCount);
		textStack.addElement(null);
		
		boolean isContent = false;
		boolean isReference = false;
		int textIndex = 0;
		
		//  Need to figure out what we're going to do with this tag, with
		//  the form of HREF or with text content.
		
		for (int i = 0; i < attrPrefixes.size(); i++) {
			// Only the first unprefixed href or id (case-insensitive) is used, and its value is
			// interned.
			if (((String) attrPrefixes.elementAt(i)).length() == 0) {
				String key = ((String) attrLocalNames.elementAt(i)).toUpperCase();
				
				if (key.equals("HREF"))
					isReference = true;
				else if (key.equals("ID"))
					isContent = true;
				
				if (!isReference && !isContent)
					continue;
				String refValue = (String) attrValues.elementAt(i);
				// A lone "#" is kept as it is, because stripping requires a length above 1.
				if (isReference && refValue.length() > 1 &&
					refValue.charAt(0) == '#')
					refValue = refValue.substring(1);
				textIndex = internName(refValue);
				break;
			}
		}
		
		// For example, id="n3" interned at index 5 gives 16 + (5<<16).
		opcodes.push((isReference ? 8 : 0) + (isContent ? 16 : 0) + (textIndex << 16));
		opcodes.push(nameIndex);
	
        for (int i = 0; i < attrPrefixes.size(); i++) {
            int attrNameId = findNameId((String) attrPrefixes.elementAt(i),
            		(String) attrLocalNames.elementAt(i), true);
            // Attributes whose prefix or local name is unknown get -1 and are not recorded.
            if (attrNameId != -1) {
            	int valueIndex = internName((String) attrValues.elementAt(i));
            	opcodes.push((valueIndex << 16) + 2);
            	opcodes.push(attrNameId);
            }
        }
        
        // A self-closing tag gets a plain end word, with no text.
        if (closed)
        	opcodes.push(1);
		
		if (closed)
			popElement();
		
		attrPrefixes.removeAllElements();
		attrLocalNames.removeAllElements();
		attrValues.removeAllElements();
		return true;
	}
	
	void parseEndTag() throws Exception {
		
		if (elementStack.size == 0)
			throwBadResponse();
		
		// Word 5 is end-with-text (1|4), carrying the text's nameTable index.
		String dataStr = (String) textStack.lastElement();

		if (dataStr != null) {
			int nameIndex = internName(dataStr);
			opcodes.push((nameIndex << 16) + 5);
		} else
			opcodes.push(1);
		
        readName();
        readUntil(">", false, false);
        popElement();
	}
	
    private final void popElement() {
    	int attrCount = attrCounts.pop();
    	elementStack.pop();
    	textStack.removeElementAt(textStack.size() - 1);
    	
    	// Drops the namespace declarations this element pushed.
    	nameHashes.size -= attrCount;
    	valueIndexes.size -= attrCount;
    	
    	if (elementStack.size == 0)
    		done = true;
    }
	
	/**
	 *  Skips a <!...> declaration, keeping track of nested angle brackets.
	 */
	void skipDeclaration() throws Exception {
		// Depth starts at 1 for the '<' already read, so <!DOCTYPE x [<!ENTITY y "z">]> ends at
		// its last '>'.
		int depth = 1;
		
	    while (true) {
	        char c = readChar();
	        if (c == '<')  ++depth;
	        else if (c == '>') {
	        	--depth;
	        	if (depth == 0)
	        		return;
	        }
	
	    }
	}
	
	/**
	 * Returns (prefixIndex<<16) | tag index, or -1. The innermost declaration with a matching
	 * prefix hash wins, and prefixIndex is its stringTable index plus 1. If s is declared with
	 * stringTable[1] and "Body" is tagNames[4], then s:Body gives (2<<16)|4, which appendTagName
	 * writes as "b:Body".
	 */
	private final int findNameId(String prefix, String localName, boolean isAttr) {
		int prefixIndex = 0;
		boolean matchPrefix = false;
		
		//  Resolve the prefix against the namespace declarations in scope.
		if (!isAttr || prefix.length() != 0) {
			if (ignoreNamespaces == 0) {
				int hash = prefix.hashCode();
	            
				for (int i = nameHashes.size - 1; i >= 0; i--)
					if (nameHashes.data[i] == hash) {
						prefixIndex = valueIndexes.data[i] + 1;
						matchPrefix = true;
						break;
					}
	
				// Unprefixed names with no default declaration resolve to prefix index 0; an
				// undeclared non-empty prefix gives -1.
				if (!matchPrefix && prefix.length() > 0)
					return -1;
			}
		}
		
		int nameIndex = 0;
		boolean matchName = false;
		
		for (int i = 0; i < tagNames.length; i++)
			if (tagNames[i].equals(localName)) {
				nameIndex = i;
				matchName = true;
				break;
			}

		if (!matchName)
			return -1;
		else
			return (prefixIndex << 16) | nameIndex;
	}
	
	/**
	 * Consumes input up to and including str, without storing str. With keepText, other characters
	 * go to textBuf, and a partial delimiter match is put back as text: searching "]]>" in
	 * "x]]y]]>" keeps "x]]y".
	 */
	private final void readUntil(String str, boolean keepText, boolean decodeEntities) throws Exception {
		while (true) {
			char c = readChar();
			
			if (c == str.charAt(0)) {
				int i = 1;
	
				while (i < str.length())
					if (str.charAt(i) == (c = readChar()))
						++i;
					else if (c != str.charAt(0))
						break;
					else if (keepText)
						textBuf.append(c);
				if (i >= str.length())
					break;
				if (keepText)
					textBuf.append(str.substring(0, i));
			}

			if (!keepText)
				continue;

			if (c=='&' && decodeEntities) {  // entity decoding
				nameBuf.setLength(0);
		
				while (true) {
					c = readChar();
					if (c==';') break;
					nameBuf.append(c);
				}
				
				String nameRef = nameBuf.toString();
				if (nameRef.length() < 2)
					throwBadResponse();
		
				if (nameRef.charAt(0)=='#') {
					if (nameRef.charAt(1)=='x') {
						// Numeric references may be decimal or hex (#x), and control characters
						// other than newline become a space.
						c = (char) Integer.parseInt(nameRef.substring(2),16);
					} else {
						c = (char) Integer.parseInt(nameRef.substring(1));
					}
					if (c<' ' && c!='\n') c=' ';
				} else if (nameRef.equals("lt")) {
					c = '<';
				} else if (nameRef.equals("gt")) {
					c = '>';
				} else if (nameRef.equals("apos")) {
					c = '\'';
				} else if (nameRef.equals("quot")) {
					c = '"';
				} else if (nameRef.equals("amp")) {
					c = '&';
				} else {
					throwBadResponse();
				}
			}

			textBuf.append(c);
		}
	}
	
	/**
	 * Reads a name into nameBuf, pushes back the first character after it, and returns the first
	 * colon's position or 0. A trailing colon, as in "p:", also gives 0.
	 */
	private final int readName() throws Exception {
	    char c = readChar();
		int namespacedAt = 0;
		
	    if (c >= 128 || c == '_' || c == ':' ||
	    		(c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
	    } else {
	        throwBadResponse();
	    }
	    
	    nameBuf.setLength(0);
	    
	    do {
	    	if (c == ':' && namespacedAt == 0)
	    		namespacedAt = nameBuf.length();

	    	nameBuf.append(c);
	    	c = readChar();
	    } while (c > 128 || c == '_' || c == '-' || c == ':' || c == '.' ||
					(c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'z'));
	    
	    pushback = c;
	    if (namespacedAt == nameBuf.length() - 1)  //  Must not have had namespace after all
	    	namespacedAt = 0;
	    
	    return namespacedAt;
	}
	
	private final void expect(char c) throws Exception {
        if (readChar() != c) {
            throwBadResponse();
        }
	}
	
	private final void throwBadResponse() throws IOException {
		throw new IOException("Bad response from web service");
	}

    private final char readRawChar() throws IOException {
    	if (cancelled)
    		throw new IOException("Cancelled");
    	
        int c = responseStream.read();
        // The parser stops when the root closes, so reaching the end of the stream earlier is an
        // error.
        if (c == -1)
            throw new IOException("Unexpected end of response message");
        return (char)c;
    }
    
    private final char readChar() throws IOException {
        // Pushed-back characters are returned without changing lastWasSpace.
        if (pushback != 0) {
            char c = pushback;
            pushback = (char) 0;
            return c;
        }
        
        /* 
         *  UTF-8 sequences:
         *      Two-byte sequences (x80 to x7ff):  110xxxxx 10xxxxxx
         *      Three-byte sequences (x800 to xffff):  1110xxxx 10xxxxxx 10xxxxxx
         */
        
        char c;
        
        while (true) {
        	c = readRawChar();
        	
        	// Tab becomes a space, and newline does too when collapsing. Other control characters,
        	// including carriage return, are dropped.
        	if (c < ' ') {
                if (c == '\t')
                    c = ' ';
                else if (c == '\n') {
                    if (collapseWhitespace != 0)
                    	c = ' ';
                } else
                	continue;
            } else if ((c & 0xE0) == 0xC0) //  Beginning of two-byte sequence
                c = (char) (((c & 0x1F) << 6) | (readRawChar() & 0x3F));
            else if ((c & 0xE0) == 0xE0)  //  Beginning of three-byte sequence
                c = (char) (((c & 0xF) << 12) | (((readRawChar() & 0x3F) << 6) | (readRawChar() & 0x3F)));
            
            // While collapsing, a space following a space is skipped.
            if (lastWasSpace && collapseWhitespace != 0 && c == ' ')
            	continue;
            break;
        }

        lastWasSpace = (c == ' ');
        return c;
    }

	private final char readNonSpace() throws IOException {
		char c;
		do
			c = readChar();
		while (c <= ' ');
		return c;
	}
	
	/*
	 *  Returns the index of a match in a String vector, or -1 if no match.
	 */
	private final int indexOf(String[] vector, String str) {
		for (int i = 0; i < vector.length; i++)
			if (vector[i].equals(str))
				return i;
		return -1;
	}
	
	/*
	 *  Steps through the program looking for components that match
	 *  the current element ID and depth.
	 */
	
	private final void notifyMatches(int elementId, boolean isAttribute, String textValue) {
	    int depth = 0;
		int matchedDepth = 0;
	    int pos = 0;
	    
	    while (true) {
	    	if (pos >= template.length) break;
	    	
			int opcode = template[pos++];

			switch (opcode) {
			case 0:  // start tag
				if (matchedDepth == depth && depth < elementStack.size) {
					int n = readOperand(pos);
					if (n == elementStack.data[depth] || n == 2)
						++matchedDepth;
				}

				++depth;
				pos += 2;
				break;
			case 1:  // end tag
	    		if (matchedDepth == depth)
					--matchedDepth;
	    		--depth;
				break;
			case 2:  // attribute
				// For attributes, elementId is the attribute's name id.
				if (matchedDepth == depth && isAttribute && readOperand(pos) == elementId) {
	    			assignValue(pos + 2, textValue);
				}
				pos += 4;
				break;
			case 3:  // element text
				if (matchedDepth == depth && !isAttribute)
					assignValue(pos, textValue);
				pos += 2;
				break;
			} // end switch
		} // end while

	}
	
	void assignValue(int pos, String value) {
		// The target byte is followed by a conversion code; a negative target selects
		// AppCanvas.globals[-target].
		int varIndex = template[pos++];
		int opCode = template[pos];

		BaseItem targetField = varIndex < 0 ? AppCanvas.globals[-varIndex] :
			answerRecord.values[varIndex];
		
		switch (opCode) {
		case 1:
			targetField.defaultText = value;
			break;
		case 2: case 3:
			targetField.value = FormItem.parseFixedPoint(value, 0, 0);
			break;
		case 4: case 5:
			targetField.value = FormItem.parseFixedPoint(value, 4, 0);
			break;
		case 6:
			targetField.value = FormItem.parseDateTime(value, 2, true, false, false);
			break;
		case 7:
			targetField.value = FormItem.parseDateTime(value, 2, false, true, false);
			break;
		case 8:
			targetField.value = FormItem.parseDateTime(value, 2, true, true, false);
			break;
		case 9:
			// Only "true" and "1" give 1; every other value gives 0.
			if (value.equals("true") || value.equals("1"))
				targetField.value = 1;
			else
				targetField.value = 0;
			break;
		}
	}
	
	int readOperand(int pos) {
		// Combines two template bytes as high<<16 | low, the same layout as name ids.
		return template[pos++] << 16 | template[pos];
	}

	/**
	 * Only stores the arguments; all work happens in run once the thread is started.
	 */
	public WebServiceThread(int resourceId, AppCanvas callback, ItemGroup filter, boolean currentOnly) {
		this.resourceId = resourceId;
		this.callback = callback;
		this.filter = filter;
		this.currentOnly = currentOnly;
	}
}
