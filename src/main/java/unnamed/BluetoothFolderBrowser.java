package unnamed;

import Manager.Manager;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
* Discovers and browses Bluetooth devices for folders and files.
*/
public final class BluetoothFolderBrowser implements DiscoveryListener {
	/** Controller. */ private Manager controller;
	
	// available service URLs are stored here
	/** Service connection URLs. */ public Vector urls;
	/** URL of the selected service. */ public String url;

	/** Remote host devices. */ private Vector devices;
	/** Discovery has been cancelled. */ private boolean cancelled = false;
	/** Current search transaction ID. */ private int searchId = -2;

	/** Connection to remote host.*/ 	private StreamConnection connection;
	/** Service discovery agent. */ 	private DiscoveryAgent discoveryAgent;
	/** Input stream of active connection. */ private InputStream input;
	/** Output stream of active connection. */ private OutputStream output;
	/** Negotiated maximum packet size. */ 	private int maxPacketSize;
	/** Connection ID of active session. */ private byte[] connectionId = new byte[4];

	/** Saved remote location. */	private Vector pathSegments;
	/** Selection to restore on reload. */ private String pendingSelection = null;
	
	// fixed protocol values
	private static final byte[] folderBrowseUuid = {
		-7,-20,123,-60,-107,60,17,-46,-104,78,82,84,0,-36,-98,9};
	private static final byte[] folderListingType = {
		120,45,111,98,101,120,47,102,111,108,100,101,114,45,108,105,115,116,105,110,103,0};
	
	private static final String[] xmlEntities = {"&amp;","&apos;","&","'"};

	public BluetoothFolderBrowser(Manager c) {
		// store controller
		controller = c;
	}
	
// connecting functions
	/** Connect and browse remote root or saved path. */
	public final void connectAndBrowse() {
		controller.showProgressForm();
		try {
			// is no link open
			if (!controller.linkOpen) {
				// open stream connection
                connection = (StreamConnection)Connector.open(url);
				input = connection.openInputStream();
				output = connection.openOutputStream();
                // connection now open
				controller.linkOpen = true;
				controller.hasSavedDevice = true;
				// ask server to start session
				if (openSession() != 160) {
					controller.hasSavedDevice = false;
					// if started pasting
					if (controller.pasteMode) {
						// reset state
						controller.resetAfterTask();
					}
					// disconnect and return
					disconnect();
					controller.showStatus(controller.strings[75], true, false);
					return;
				}
			}
			// browse to root folder
			if (setPath("", false, false) == 160) {
				// list folder contents
				listFolder(true);
				return;
			}
			controller.hasSavedDevice = false;
			// if started pasting
			if (controller.pasteMode) {
				// reset state
				controller.resetAfterTask();
			}
			// disconnect and return
			disconnect();
			controller.showStatus(controller.strings[75], true, false);
		} catch (Exception e) {
			disconnect();
			// if started pasting
			if (controller.pasteMode) {
				// reset state
				controller.resetAfterTask();
			}
			controller.showStatus(controller.strings[76], true, false);
		}
	}
	
	/**
	* Disconnect and reconnect to remote server.
	* Browse to the last saved path.
	* Call this if the connection is broken.
	* @return Last response code. 160 = Reconnected.
	* 0 = Failed to reconnect.
	*/
	public final int reconnect() {
		// is a link is already open
		if (controller.linkOpen) {
			// try disconnect first
			disconnect();
		}
		
		try {
			// open stream connection
            connection = (StreamConnection)Connector.open(url);
			input = connection.openInputStream();
			output = connection.openOutputStream();
            // connection now open
			controller.linkOpen = true;
			// ask server to start session
			if (openSession() == 160) {
				controller.hasSavedDevice = true;
				// browse to last location
				return browsePath();
			}
		} catch (Exception e) { }
		// close what was opened of the failed link
		disconnect();
		// if started pasting
		if (controller.pasteMode) {
			// reset state
			controller.resetAfterTask();
		}
		controller.hasSavedDevice = false;
		controller.showStatus(controller.strings[77], true, false);
		return 0;
	}

	private int browsePath() {
		// start at root folder
		controller.folderDepth = -1;
		
		// copy last saved location
		Vector p = pathSegments;
		// browse to root folder
		if (setPath("", false, false) == 160) {
			for (int i=0; i<p.size(); i++) {
				// browse to next segment
				if (setPath((String)p.elementAt(i), false, false) != 160) {
					// list the folder that was reached
					listFolder(false);
					// send partial failure message
					controller.showStatus(controller.strings[78], false, false);
					return 0;
				}
			}
			return 160;
		}
		return 0;
	}
	
	/** Send DISCONNECT command and disconnect from server. */
	public final void disconnect() {
		// connection is open
		if (controller.linkOpen) {
			// send DISCONNECT
			sendDisconnect();
		}
		// close streams and connection
		controller.linkOpen = false;
		try { if (input !=	null) input.close(); } catch (IOException e) {}
		try { if (output != null) output.close(); } catch (IOException e) {}
		try { if (connection != null) connection.close(); } catch (IOException e) {}
		
		// reset acquired stream variables
		input = null;
		output = null;
		connection = null;
	}

// file transfer functions
	/** Download a file from remote server.
	* @param filename Name of file to download.
	* @param totalBytes Total bytes to download.
	* @return Last response code.
	*/
	public final int downloadFile(
		String filename,
		long totalBytes
	) {
		/** Total number of bytes received. */ long totalReceived = 0;
		/** Amount of bytes received per update. */ long bytesPerUpdate;
		/** Last updated progress value. */	int lastUpdate = 0;
		/** Last response code. */ int opCode = 0;

		/** Isn't a FINAL_GET packet. */ boolean nonFinal = true;
		/** Error occured. */ boolean error = false;
		/** Transfer has started. */ boolean started = false;

		// open output stream to store on device
		long fileSize;
		if ((fileSize = controller.fileBackend.openForWrite(filename)) == -1) {
			controller.fileBackend.closeOutput(true);
			return 10;
		}
		// check that there is enough room on device for file
		if (totalBytes > fileSize) {
			controller.fileBackend.closeOutput(true);
			return 224;
		}
		
		// calculate bytes to increment gauge
		if (totalBytes > 50) {
			bytesPerUpdate = (int)totalBytes / 50;
			controller.showGauge(50, filename);
		}
		else {
			bytesPerUpdate = -1;
			controller.showGauge(1, filename);
		}

		try {
		// get name bytes
                byte[] nameBytes = encodeName(filename);
		// create new request packet
		byte[] getPacket = new byte[8+nameBytes.length];
		// set opcode
		getPacket[0] = (byte)0xCB;
		// set connection ID
		System.arraycopy(connectionId, 0, getPacket, 1, 4);
		// target name tag
		getPacket[5] = (byte)0x01;
		// add length of name (inc. 2 bytes name length)
		getPacket[6] = (byte)((3+nameBytes.length >> 8) & 0xFF);
		getPacket[7] = (byte)((3+nameBytes.length) & 0xFF);
		System.arraycopy(nameBytes, 0, getPacket, 8, nameBytes.length);
		// send packet
		sendPacket(0x83, getPacket);
        
		// start transfer progress
		controller.beginTransfer(totalBytes, true);
			
		// set start flag
		started = true;
        
		// receive data
		do {
			// get next packet
			byte[] responsePacket = readPacket();
			opCode = responsePacket[0] & 0xFF;
			// if response was not continue
			// or ended in an error
			if (opCode != 0x90 &&
				opCode != 0xA0) {
				// set flags and exit
				error = true;
				nonFinal = false;
				// abort
				abort();
				break; // exit loop
			}
			
			// calculate length of response
			int responseLength =
				(responsePacket[1] & 0xFF) *
				256 + (responsePacket[2] & 0xFF);

			// read packet
			for (int i=3; i<responseLength; i++) {
				// next header depends on id
                switch (responsePacket[i]) {
                case (byte)0xC0: case (byte)0xC3: case (byte)0xC4:
                case (byte)0xCB:
                	// 4-byte elements
                	i += 4;
                	break;
                case 0x01: case 0x05:
                case 0x42: case 0x44:
                	// variable byte sequence
                	// +2 bytes length
                	int length = headerLength(responsePacket, i, responseLength);
                	if (length < 0) {
                		// malformed header
                		opCode = 1;
                		nonFinal = false;
                		i = responseLength;
                		break;
                	}
                	// skip to end of header and subtract
                	// 1 because loop increments too
                	i += length-1;
                	break;
                case 0x49:
                	// end of transfer, get body but exit loop after
                	nonFinal = false;
                case 0x48:
                	// header length
                	int bodyLength = headerLength(responsePacket, i, responseLength);
                	if (bodyLength < 0) {
                		// malformed header
                		opCode = 1;
                		nonFinal = false;
                		i = responseLength;
                		break;
                	}
                	bodyLength -= 3;
                	// if there is data to receive
                	if (bodyLength > 0) {
                    	// store body data
                    	controller.fileBackend.outputStream.write(
                    		responsePacket, i+3, bodyLength);
                        	// increment progress form bytes
                		controller.bytesTransferred += bodyLength;
                    	
                    	// if gauge counts in steps
                    	if (bytesPerUpdate > 0) {
                        	totalReceived += bodyLength;
            				if (lastUpdate < totalReceived / bytesPerUpdate) {
            					lastUpdate = (int)(totalReceived / bytesPerUpdate);
            					controller.progressGauge.setValue(lastUpdate);
            				}
            			}
                    }
                    // end of packet
                	i = responseLength;
                	break;
                default:
                	// unrecognised header
					opCode = 1;
                	nonFinal = false;
					// break original for-loop
					i = responseLength;
				}
			}
			// a malformed or unrecognised header fails the file and ends the GET
			if (opCode == 1) {
				error = true;
				abort();
			}
			// user cancelled
			if (controller.operationFailed) {
				// stop loop without sending GET FINAL
				nonFinal = false;
				// abort operation and keep its response code
				opCode = abort();
				// set error flag
				error = true;
			}
			
			// not the final get packet
			if (nonFinal) {
				// send an empty GET packet
				sendPacket(0x83, new byte[] {});
			}
		// while there is more data to receive
		} while (nonFinal);

		// reset progress gauge
		controller.resetProgress();
		// close file output stream
		controller.fileBackend.closeOutput(error);
		} catch (IOException e) {
		// unable to receive or send data
		// reset progress gauge
		controller.resetProgress();
		// close output stream as failed
		controller.fileBackend.closeOutput(true);
		// retry connection
		if (reconnect() == 160) {
			// retry download
			if (!started) {
				opCode = downloadFile(
					filename, totalBytes);
			}
			// signal failed file
			else {
				opCode = 9;
			}
		}
		else {
			// indicate pre-emptive error
			controller.cancelled = false;
			opCode = -1;
		}
		}
		return opCode;
	}

	/**
	* Upload a file to a remote server.
	* @param filename Filename for saving to remote device.
	*/
	public final int uploadFile(
		String filename
	) {
		// open input stream to send
		long remaining;
		if ((remaining = controller.fileBackend.openForRead(filename)) == -1) {
			controller.fileBackend.closeInput();
			return 10;
		}
		// length of data transferred in header
		int bytesInPacket;
		// define fixed header size
		int headerSize;
		// PUT request packet
        byte[] putPacket;
        
		/** Total number of bytes sent. */ long totalSent = 0;
		/** Amount of bytes sent per update. */ long bytesPerUpdate;
		/** Last updated progress value. */	int lastUpdate = 0;
		/** Last response code. */ int opCode = 0;
		
		// flag for whether request has started
		boolean started = false;
				
		// calculate bytes to increment gauge
		if (remaining > 50) {
			bytesPerUpdate = (int)remaining / 50;
			controller.showGauge(50, filename);
		}
		else {
			bytesPerUpdate = -1;
			controller.showGauge(1, filename);
		}
		
		try {
		// get name bytes
                byte[] nameBytes = encodeName(filename);
		// calculate size of non-data headers including the packet header
		headerSize = 19 + nameBytes.length;

		// ensure packet can contain entire file
		if (remaining > maxPacketSize - headerSize) {
			// use maximum data bytes possible
			bytesInPacket = maxPacketSize - headerSize;
		}
		else {
			// enough room for all data
			bytesInPacket = (int)remaining;
		}
		// adjust size of PUT header
		putPacket = new byte[bytesInPacket+16+nameBytes.length];
		// store start position of data in array
		headerSize = 16+nameBytes.length;
		
		// add header fields
		// CONNECTION ID tag
		putPacket[0] = (byte)0xCB;
		// CONNECTION ID, 4 bytes
		System.arraycopy(connectionId, 0, putPacket, 1, 4);
		// NAME TAG
		putPacket[5] = (byte)0x01;
		// add length of name (inc. 2 bytes name length)
		putPacket[6] = (byte)(((3+nameBytes.length) >> 8) & 0xFF);
		putPacket[7] = (byte)((3+nameBytes.length) & 0xFF);
		// add unicode name bytes
		System.arraycopy(nameBytes, 0, putPacket, 8, nameBytes.length);
		// LENGTH TAG, 5 bytes
		putPacket[8+nameBytes.length] = (byte)0xC3;
		putPacket[9+nameBytes.length] = (byte)((remaining >> 24) & 0xFF);
		putPacket[10+nameBytes.length] = (byte)((remaining >> 16) & 0xFF);
		putPacket[11+nameBytes.length] = (byte)((remaining >> 8) & 0xFF);
		putPacket[12+nameBytes.length] = (byte)((remaining) & 0xFF);
			
		// start transfer progress
		controller.beginTransfer(remaining, true);
		
		// set start flag
		started = true;
		
		// read the file through one data stream
		DataInputStream source = new DataInputStream(controller.fileBackend.inputStream);
		// send data, may return with errors
		while (true) {
			// store in array and send to server
			remaining -= bytesInPacket;
			source.readFully(putPacket, headerSize, bytesInPacket);
        		
			// set length of data transferred in this send
			putPacket[headerSize-2] = (byte)(((3+bytesInPacket) >> 8) & 0xFF);
			putPacket[headerSize-1] = (byte)((3+bytesInPacket) & 0xFF);
			// if this is the last packet to be sent
			if (remaining == 0) {
				// send as final packet
				putPacket[headerSize-3] = (byte)0x49;
				sendPacket(0x82, putPacket);
			}
			else {
				// send as non-final packet
				putPacket[headerSize-3] = (byte)0x48;
				sendPacket(0x02, putPacket);
			}
			
			// increment progress by number of bytes sent
			controller.bytesTransferred += bytesInPacket;
			// if gauge counts in steps
			if (bytesPerUpdate > 0) {
				totalSent += bytesInPacket;
				if (lastUpdate < totalSent / bytesPerUpdate) {
					lastUpdate = (int)(totalSent / bytesPerUpdate);
					controller.progressGauge.setValue(lastUpdate);
				}
			}
			// get response code from server
			opCode = readPacket()[0] & 0xFF;

			// user cancelled
			if (controller.operationFailed) {
				// abort and keep its response code
				opCode = abort();
				break; // exit loop
			}

			// operation in progress
			if (opCode == 0x90) {
    			// first continuation packet
				if (headerSize > 3) {
					// further packets only carry the
					// 3-byte body header
					headerSize = 3;
					// also means longer data length tags
					bytesInPacket = maxPacketSize -
						(headerSize+3);
				}
    			// don't send unnecessary data
                if (remaining < maxPacketSize - (headerSize+3)) {
    				// data will fit in packet
                	bytesInPacket = (int)remaining;
					// resize packet if required
					putPacket = new byte[bytesInPacket +
					headerSize];
    			}
			}
			// user or server cancelled or error occured
			else {
				if (opCode != 0xA0) {
					abort();
				}
				break; // exit loop
			}
		}
		
		// reset progress gauge
		controller.resetProgress();
		// close file input stream
		controller.fileBackend.closeInput();
		} catch (IOException e) {
		// pre-emptive error
		// reset progress gauge
		controller.resetProgress();
		// close file streams
		controller.fileBackend.closeInput();
		// retry connection
		if (reconnect() == 160) {
			// retry upload
			if (!started) {
				opCode = uploadFile(
					filename);
			}
			// upload aborted
			else {
				opCode = 9;
			}
		}
		else {
			// cannot proceed
			controller.cancelled = false;
			opCode = -1;
		}
		}
    	return opCode;
	}

	// sends data to server
	/** Send a disconnect request to remote server. */
	private void sendDisconnect() {
		try {
			sendPacket(0x81, new byte[] {});
		} catch (IOException e) { }
	}

	/**
	* Abort a previously sent GET or PUT request.
	* @return Last response code. -1 = IO error.
	*/
	private int abort() {
		int opCode = 0;
		try {
			// send abort packet
			sendPacket(0xFF, new byte[] {});
			opCode = readPacket()[0] & 0xFF;
		} catch (IOException e) {
			// server error occured
			if (reconnect() == 160) {
				return abort();
			}
			else {
				return -1;
			}
		}
		return opCode;
	}
	
	/**
	* Send a request to server to delete the named item.
	* @param filename Name of file to delete.
	* @return Last response code.
	*/
	public final int deleteFile(
		String filename
	) {
		int opCode = 0;
		try {
			// update gauge if pasting, not moving
			// and the operation has not failed
			if (controller.pasteMode &&
			!controller.moveMode &&
			!controller.operationFailed) {
				controller.showGauge(1, filename);
			}
		
		// get name bytes
                byte[] nameBytes = encodeName(filename);
		// create new request packet
		byte[] putPacket = new byte[8+nameBytes.length];
		// set opcode
		putPacket[0] = (byte)0xCB;
		// set connection ID
		System.arraycopy(connectionId, 0, putPacket, 1, 4);
		// target name tag
		putPacket[5] = (byte)0x01;
		// add length of name (inc. 2 bytes name length)
		putPacket[6] = (byte)((3+nameBytes.length >> 8) & 0xFF);
		putPacket[7] = (byte)((3+nameBytes.length) & 0xFF);
		System.arraycopy(nameBytes, 0, putPacket, 8, nameBytes.length);
		// send packet
		sendPacket(0x82, putPacket);
		opCode = readPacket()[0] & 0xFF;
		
		// if the progress gauge is not full
		if (controller.progressGauge.getValue() < controller.progressGauge.getMaxValue()) {
			// update the progress gauge
			controller.progressGauge.setValue(controller.progressGauge.getValue()+1);
		}
		} catch (IOException e) {
			// server error occured
			if (reconnect() == 160) {
				return deleteFile(filename);
			}
			else {
				return -1;
			}
		}
		return opCode;
	}
	
	/**
	* Request information on files at current path.
	* @param reloading Show the file list when done.
	* @return Last error response code. -1 = IO error.
	*/
	public final int listFolder(boolean reloading) {
		/** Response code. */ int opCode = 0;
		/** Count of item tags. */ int itemCount = 0;
		/** Offset within file list. */ int listOffset = 0;
		/** Directories in XML list. */ int directories = 0;
		
		// create stream for list items
		ByteArrayOutputStream items = new ByteArrayOutputStream();
		
		// update progress
		if (controller.progressGauge.getValue() < controller.progressGauge.getMaxValue()) {
			controller.progressGauge.setValue(controller.progressGauge.getValue()+1);
		}
		
		try {
			// create request packet
			byte[] getPacket = new byte[folderListingType.length+8];
			// set opcode
			getPacket[0] = (byte)0xCB;
			// set connection ID
			System.arraycopy(connectionId, 0, getPacket, 1, 4);
			// set request header
			// HEADER TYPE
			getPacket[5] = (byte)0x42;
			// HEADER LENGTH
			getPacket[6] = (byte)0x00;
			getPacket[7] = (byte)(folderListingType.length+3);
			// set header data
			// folder listing type string
			System.arraycopy(folderListingType, 0, getPacket, 8, folderListingType.length);
			// send request packet
			sendPacket(0x83, getPacket);
			
			// receive data
			boolean nonFinal = true;
			do {
				// piece together server's response
				byte[] responsePacket = readPacket();
				opCode = responsePacket[0] & 0xFF;
				// if response was not continue
				// or ended in an error
				if (opCode != 0x90 &&
					opCode != 0xA0) break;
				
				// calculate length of response
				int responseLength = (responsePacket[1] & 0xFF)*256 + 
					(responsePacket[2] & 0xFF);

				// read packet
				for (int i=3; i<responseLength; i++) {
					// calculate header value length
                    switch (responsePacket[i]) {
                    case (byte)0xC3: case (byte)0xC4:
                    	i += 4;
                    	break;
                    case (byte)0xC0: case (byte)0xCB:
                    	i += 4;
                    	break;
                    case 0x01: case 0x05: case 0x42: case 0x44:
                    	// +2 bytes length
                    	int length = headerLength(responsePacket, i, responseLength);
                    	if (length < 0) {
                    		// malformed header, quit now
                    		nonFinal = false;
                    		opCode = 1;
                    		i = responseLength;
                    		break;
                    	}
                    	// skip to end of header
                    	i += length-1;
                    	break;
					case 0x48: case 0x49:
                    	// if this is an END_OF_BODY header
                    	if (responsePacket[i] == 0x49) {
                    		// go to BUFFER PROCESSOR (no more packets)
                    		nonFinal = false;
                    	}
						// get header length
                    	int bodyLength = headerLength(responsePacket, i, responseLength);
                    	if (bodyLength < 0) {
                    		// malformed header, quit now
                    		nonFinal = false;
                    		opCode = 1;
                    		i = responseLength;
                    		break;
                    	}
                    	bodyLength -= 3;
                    	// if there is data to read, store in array
                    	if (bodyLength > 0) {
                        	items.write(responsePacket, i+3, bodyLength);
                        }
                    	// set header index to response end
                    	i = responseLength;
                    	break;
					default:
						// unrecognised header, quit now
                        nonFinal = false;
						opCode = 1;
						i = responseLength;
						break;
					}
                }
				// if there are more packets to get
                if (nonFinal) {
					// empty GET packet
					sendPacket(0x83, new byte[] {});
				}
			} while (nonFinal);

			// reconnect if response was: not continue and not successful
			if (opCode != 0x90 &&
				opCode != 0xA0) {
				// reconnect and report the failure
				if (reconnect() == 160) {
					controller.showStatus(controller.strings[80], true, false);
				}
				return -1;
			}
			
			// update progress
			if (controller.progressGauge.getValue() < controller.progressGauge.getMaxValue()) {
				controller.progressGauge.setValue(controller.progressGauge.getValue()+1);
			}
			
			// convert raw UTF-8 bytes to XML string
			String xml = new String(items.toByteArray(), "UTF-8");
			
			// start a new file list
			controller.buildFileList();
			
			// opening of each folder or file tag
			final String itemTag = "<f";
			
			// skip the first tag, then count items and directories
			int first = xml.indexOf(itemTag, 1);
			int offset = first;
			while ((offset = xml.indexOf(itemTag, offset+1)) > -1) {
				// increment item count
				itemCount++;
				// if a folder
				if (xml.charAt(offset+2) == 'o') {
					// increment directory count
					directories++;
				}
			}
			
			// change offset back to start of xml
			offset = first;
			
			// create new arrays for items
			controller.fileSizes = new long[itemCount+controller.firstItemIndex];
			controller.isDirectory = new boolean[itemCount+controller.firstItemIndex];
			
			// if not pasting
			if (!controller.pasteMode) {
				controller.selected = new boolean[itemCount+controller.firstItemIndex];
				controller.fileDates = new String[itemCount+controller.firstItemIndex];
			}
			else {
				// file dates unsupported in pasteMode
				controller.fileDates = null;
			}
			
			// if a go up item is needed, increment listOffset
			if (controller.firstItemIndex == 1) {
				controller.isDirectory[listOffset] = true;
				listOffset++; directories++;
			}
			
			// update progress
			if (controller.progressGauge.getValue() < controller.progressGauge.getMaxValue()) {
				controller.progressGauge.setValue(controller.progressGauge.getValue()+1);
			}
			
			// store item names as strings
			while ((offset = xml.indexOf(itemTag, offset+1)) > -1) {
				// store item data
				String item = xml.substring(offset, xml.indexOf("/>", offset));
				// find quoted name
				int nameStart = item.indexOf("\"")+1;
				int nameEnd = item.indexOf("\"", nameStart);
				// unescape XML characters
        		String itemName = unescapeXml(item.substring(nameStart, nameEnd));

				// if item is empty
				if (itemName.length() == 0) {
					// skip non-existing filenames
					continue;
				}

				// if item is a folder
				if (item.charAt(2) == 'o') {
					// add to interface
					controller.insertItem(listOffset, itemName);
					// mark as folder
					controller.isDirectory[listOffset] = true;
					
					// if the selection needs to be restored
					if (pendingSelection != null &&
						pendingSelection.toLowerCase().equals(
							itemName.toLowerCase())) {
						// clear selection
						pendingSelection = null;
						// re-select last selected item
						controller.fileList.setSelectedIndex(listOffset, true);
					}
					
					// increment item index
					listOffset++;
				}
				// is a file
				else { 
					// add to interface
					controller.appendFile(itemName);
					
					// get size parameter
					int size = item.indexOf("size", nameEnd);

					if (size > -1) {
						// get start index of value
						int valueStart = item.indexOf("\"", size)+1;
						// store size in list
						controller.fileSizes[directories] =
							Long.parseLong(item.substring(valueStart,
							item.indexOf("\"", valueStart+1)));
					}
					else {
						controller.fileSizes[directories] = -1;
					}

					// if saving file dates
					if (!controller.pasteMode) {
						// get modified parameter
						int dateOffset = item.indexOf("modified", nameEnd);
						if (dateOffset > -1) {
							// get start index of value
							int valueStart = item.indexOf("\"", dateOffset)+1;
							controller.fileDates[directories] = item.substring(valueStart,
							item.indexOf("\"", valueStart+1));
						}
					}
					
					// increment counters
					directories++;
				}
			}
			
			// if the progress gauge is not full
			if (controller.progressGauge.getValue() < controller.progressGauge.getMaxValue()) {
				// update the progress gauge
				controller.progressGauge.setValue(controller.progressGauge.getValue()+1);
			}
			
			// if reloading the list
			if (reloading) {
				// show it
				controller.display.setCurrent(controller.fileList);
			}
		} catch (IOException e) {
			// reconnect on IOException
			if (reconnect() == 160) {
				return listFolder(reloading);
			}
			else {
				return -1;
			}
		}
		return opCode;
	}

	/**
	* Request server to set its current folder.
	* @param dir Target folder to set to. 
	* @param backup Backup one folder.
	* @param create When false, the second SETPATH flag (do not create) is set.
	* @return Last error response code. <br>
	* 	   -1 = IO error
	*/
	public final int setPath(
		String dir, 
		boolean backup,
		boolean create
	) {
		int opCode = 0;
		int flags = 0;
		// length of name in packed data form
		int nameLength = 0;
		/** Encoded name. */ byte[] nameBytes = null;
		
		try {
			if (backup) flags |= 1;
			if (!create) flags |= 1<<1;
		
			// if backing up, no name header
			if (backup) {
				// set as empty name header
				nameLength = -3;
			}
			// if target folder defined directly
			else if (dir.length() > 0) {
			// encode name	
                        nameBytes = encodeName(dir);
			nameLength = nameBytes.length;
			}

			// create packet with current length
			// plus size of name header + name
			byte[] outPacket = new byte[10+nameLength];
			// flags
			outPacket[0] = (byte)flags;
			// constants
			outPacket[1] = (byte)0x00;
			// set connection ID
			outPacket[2] = (byte)0xCB;
			System.arraycopy(connectionId, 0, outPacket, 3, 4);
			// if not backing up
			if (!backup) {
				// NAME tag
				outPacket[7] = (byte)0x01;
				// name length + three bytes name header
				outPacket[8] = (byte)((3+nameLength >> 8) & 0xFF);
				outPacket[9] = (byte)((3+nameLength) & 0xFF);
				// add name bytes if non-zero length
				if (nameLength > 0) {
					System.arraycopy(nameBytes, 0, outPacket, 10, nameBytes.length);
				}
			}
			// send packet
			sendPacket(0x85, outPacket);

			opCode = readPacket()[0] & 0xFF;
						
			if (opCode == 0xA0) {
				// advance to next entry or back a level
				if (!backup) controller.folderDepth++;
				else controller.folderDepth--;
				if (dir.length() == 0) {
					// set empty folder
					if (!backup) {
						// jumping to folder 0
						controller.folderDepth = 0;
						pathSegments = new Vector();
					}
				}
				// adding new folder
				else {
					pathSegments.addElement(dir);
				}
				// if jumping back, remove last segment
				if (backup) {
					// store as pending selection
					pendingSelection = (String)pathSegments.elementAt(pathSegments.size()-1);
					// remove from vector
					pathSegments.removeElementAt(pathSegments.size()-1);
				}
				// old list will be cleared on next load
				else pendingSelection = null;
			}
		} catch (IOException e) {
				// reconnect on IOException
				if (reconnect() == 160) {
					// retry request
					return setPath(dir, backup, create);
				}
				else {
					return -1;
				}
		}
		return opCode;
	}

// packet transport functions
	/** Open OBEX session with remote server. */
	private int openSession() {
		int opCode = 0;
		
		// maximum packet size, doubled per buffer size step
		maxPacketSize = 512;
		for (int i = 0; i < controller.bufferSizeIndex; i++) {
			maxPacketSize *= 2;
		}
		/** CONNECT request packet. */ byte[] packet;

		try {
			// prepare CONNECT packet
			packet = new byte[23];
			// OBEX Version
			packet[0] = (byte)0x10;
			// flags
			packet[1] = (byte)0x00;
			// maximum packet size
			packet[2] = (byte)((maxPacketSize >> 8) & 0xFF);
			packet[3] = (byte)(maxPacketSize & 0xFF);
			// TARGET tag
			packet[4] = (byte)0x46;
			// header length, 19 bytes
			packet[5] = (byte)0x0;
			packet[6] = (byte)0x13;
			System.arraycopy(folderBrowseUuid, 0, packet, 7, folderBrowseUuid.length);
			// send CONNECT packet
			sendPacket(0x80, packet);
			// get header from server
			byte[] responsePacket;
			// calculate length of response
			int responseLength;
			opCode = (responsePacket = readPacket())[0] & 0xFF;
			if (responsePacket.length < 3) {
				return opCode;
			}
			responseLength =
				(responsePacket[1] & 0xFF) * 256 +
				(responsePacket[2] & 0xFF);
			
			// if session opened successfully
			if (opCode == 0xA0) {
				if (responseLength < 7) {
					// invalid OBEX packet
					return 0;
				}
				int checkSize = 
				(responsePacket[5] & 0xFF) * 256 +
				(responsePacket[6] & 0xFF);
				// check intermediate size
				if (maxPacketSize > checkSize) {
					maxPacketSize = checkSize;
				}
				// search for connection ID
				for (int i = 7; i < responseLength; i++) {
					switch (responsePacket[i]) {
					case (byte)0xCB:
						if (i+5 > responseLength) {
							// invalid OBEX packet
							return 0;
						}
						// get connection ID from response
						System.arraycopy(responsePacket, i+1, connectionId, 0, 4);
						return opCode;
					case (byte)0x4A:
						// skip 'Who' tag, length and 16 bytes
						i += 18;
						break;
					default:
						// invalid OBEX packet
						return 0;
					}
				}
			}
		} catch (IOException e) {
			return -1;
		}
		return opCode;
	}
	
	// data processing functions
	/** Read next packet from server. */
	private byte[] readPacket()
		throws IOException { // this exception is handled per method
		
		// OPCODE 1 byte
		// PACKET LENGTH 2 bytes
		byte[] responsePacket = new byte[3];
		
		/** Data currently read from stream. */ int counted = 0;
		/** Input amount read by operation. */ int read = 0;
		
		// wait until server has sent the
		// three bytes describing next packet
		while (counted < 3 &&
		(read = input.read(responsePacket, counted, 3-counted)) != -1) {
			counted += read;
		}
		// if end of stream
		if (read == -1) {
			// return empty packet
			return new byte[] {0};
		}
		// calculate length of response
		int responseLength =
			(responsePacket[1] & 0xFF)*256 + 
			(responsePacket[2] & 0xFF);
		// packet length must cover its own header
		if (responseLength < 3) {
			// return empty packet
			return new byte[] {0};
		}
		// read fully into this array
		byte[] oldPacket = responsePacket;
		responsePacket = new byte[responseLength];
		
		// copy previous item
		System.arraycopy(oldPacket, 0, responsePacket, 0, 3);

		// if there is additional data to receive
		if (responseLength-3 > 0) {
			// reusing counter variable
			counted = 3;
			// copy to new array
			while (counted < responseLength &&
			(read = input.read(responsePacket, counted, responseLength-counted)) != -1) {
				counted += read;
			}
			// if end of stream
			if (read == -1) {
				// return empty packet
				return new byte[] {0};
			}
		}
		return responsePacket;
	}

	/**
	* Sends packet to server.
	* @param opCode OBEX opcode.
	* @param packet Optional packet bytes.
	*/
	private void sendPacket(
		int opCode,
		byte[] packet
	) throws IOException {
		// if sending an abort command or disconnect
		byte[] out;
		int size = 3 + packet.length;
		if (opCode == 0xFF || opCode == 0x81) {
			// add space for connection id
			size += 5;
		}
		out = new byte[size];
		// opcode
		out[0] = (byte)opCode;
		// packet length
		out[1] = (byte)((size >> 8) & 0xFF);
		out[2] = (byte)(size & 0xFF);
		// if sending an abort command or disconnect
		if (opCode == 0xFF || opCode == 0x81) {
			// add connection id
			out[3] = (byte)0xCB;
			System.arraycopy(connectionId, 0, out, 4, 4);
		}
		System.arraycopy(packet, 0, out, size-packet.length, packet.length);
		output.write(out, 0, size);
		output.flush();
	}
	
	/**
	* Read the length of the header starting at the given index.
	* @return Header length, or -1 if it does not fit in the packet.
	*/
	private static int headerLength(
		byte[] packet,
		int i,
		int end
	) {
		if (end > packet.length) end = packet.length;
		if (i + 2 >= end) return -1;
		int length = ((packet[i+1] & 0xFF)*256) + (packet[i+2] & 0xFF);
		if (length < 3 || length > end - i) return -1;
		return length;
	}
	
	/** Replace the &amp; and &apos; entities in an XML value. */
	private static String unescapeXml(
		String xml
	) {
		StringBuffer xmlReplaced = new StringBuffer();
		
		int offset;
		int matchOffset;

		// use different matches on both passes, &amp; last so that its
		// result is not decoded again
		for (int j=1; j>=0; j--) {
		// get start raw token
		matchOffset = 0;
		while (
			(offset =
			xml.indexOf(xmlEntities[j], matchOffset)) > -1) {

			xmlReplaced.append(xml.substring(matchOffset, offset));
			xmlReplaced.append(xmlEntities[j+2]);			
			matchOffset = (offset + xmlEntities[j].length());
		}
		
		if (matchOffset > 0) {
			xmlReplaced.append(xml.substring(matchOffset, xml.length()));
			xml = xmlReplaced.toString();
			xmlReplaced = new StringBuffer();
		}

		}

		return xml;
	}
	
	// convert string to two-byte-per-character name bytes with a trailing null
    private static byte[] encodeName(String name) {
        byte[] nameBytes = new byte[(name.length()*2)+2];
        try {
        	String token;
            byte[] utf8Bytes;
            for (int i=0; i<name.length(); i++) {
            	token = name.substring(i, i+1);
                // get bytes representing UTF token
            	utf8Bytes = token.getBytes("UTF-8");
                // switch UTF-8 sequence length
                switch (utf8Bytes.length) {
                    // single byte character
                    case 1:
                        nameBytes[(i*2)+1] = utf8Bytes[0];
                        break;
                    case 2:
                        // two byte UTF-8 sequence
                        nameBytes[(i*2)] = (byte)((utf8Bytes[0] & 0x001F) >> 2);
                        nameBytes[(i*2)+1] = (byte)(((utf8Bytes[0] << 6) | (utf8Bytes[1] & 0x003F)));
                        break;
                    case 3:
                        // three byte UTF-8 sequence
                        nameBytes[(i*2)] = (byte)((utf8Bytes[0] << 4) | ((utf8Bytes[1] & 0x003F) >> 2));
                        nameBytes[(i*2)+1] = (byte)(((utf8Bytes[1] << 6) | (utf8Bytes[2] & 0x003F)));
                        break;
                }
            }
        } catch (Exception e) { }
		return nameBytes;
	}
	
// bluetooth discovery functions
	/** Cancels an active discovery. */
	public final void cancel() {
		cancelled = true;
		// stops current search
		if (searchId == -2) {
			discoveryAgent.cancelInquiry(this);
		}
		// stop service search
		if (searchId > -1) {
			discoveryAgent.cancelServiceSearch(searchId);
		}
	}

	/** Performs a Bluetooth discovery for devices. */
	public final void discover() {
		/** Set of required and requested UUIDs. */
		UUID[] uuidList;

		// reset flags
		cancelled = false;
		searchId = -2;

		// show the searching form and a new device list
		controller.showDiscovery();
		
		// animate gauge
		controller.gaugeAnimating = true;
		
		// create vectors for discovered devices
		urls = new Vector();
		devices = new Vector();

		// start progress updater
		controller.startUpdater(500);

		// try opening a local device
		try { discoveryAgent = LocalDevice.getLocalDevice().getDiscoveryAgent();
		synchronized(this) {
			// general inquiry for devices
			discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
			// wait for end of discovery
			try { wait(); } catch (InterruptedException e) {}
		}
		// if user cancelled, remove gauge
		if (cancelled) return;

		// search for services (OBEX file transfer)
		uuidList =
			// use these UUIDs
			new UUID[] {new UUID("1106", true)};
		for (int i=0; i<devices.size(); i++) {
			// select next device and check for services
			synchronized(this) {
				searchId = discoveryAgent.searchServices(null, uuidList,
					(RemoteDevice)devices.elementAt(i), this);
				// wait for end of service search
				try { wait(); } catch (InterruptedException e) {}
			}
			// if user cancelled, remove gauge
			if (cancelled) return;
		}

		// clear device vector
		devices = null;

		// stop updating progress
		controller.stopDiscovery();

		// check that at least one device was found
		if (urls.size() == 0) {
			// if user didn't cancel, show help form
			if (!cancelled) controller.showHelp();
			return;
		}

		// show the device list
		controller.display.setCurrent(controller.deviceList);
		} catch (BluetoothStateException e) {
			// clear vector
			devices = null;
			// stop updater
			controller.stopDiscovery();
			// show status
			controller.showStatus(controller.strings[79], true, false);
		}
	}

	/** Queue all devices. @param btDevice @param cod */
	public final void deviceDiscovered(
		RemoteDevice btDevice,
		DeviceClass cod
	) {
		// store each device temporarily
		devices.addElement(btDevice);
	}

	/** Add service to queue. @param transID @param servRecord */
	public final void servicesDiscovered(
		int transID,
		ServiceRecord[] servRecord
	) {
		// store service URL and client-readable name
		try {
			controller.addDevice(
				servRecord[0].getHostDevice().getFriendlyName(false));
			urls.addElement(servRecord[0].getConnectionURL(
				ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false));
		} catch (IOException e) { 
			// skip failed device
		}
	}

	/** Wake the waiting service search. @param transID @param respCode */
	public final synchronized void serviceSearchCompleted(
		int transID,
		int respCode
	) {
		// service search is complete
		this.notify();
	}

	/** Check inquiry result. @param discType */
	public final synchronized void inquiryCompleted(
		int discType
	) {
		// if an error occured
		if (discType == DiscoveryListener.INQUIRY_ERROR) {
			cancelled = true;
			// stop updater
			controller.stopDiscovery();
			// show status
			controller.showStatus(controller.strings[79], true, false);
		}
		this.notify();
	}
}
