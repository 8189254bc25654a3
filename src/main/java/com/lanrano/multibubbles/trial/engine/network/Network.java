/*
 * Runs the client side of the game's server protocol for one activity. connectToGateway first
 * connects to a dispatcher host, whose 6-byte reply gives the IPv4 address and little-endian port
 * of the real server; that connection is released and a timed one is opened to the server under
 * the connection type the caller asked for. NetworkConnection's thread feeds each received chunk
 * to onData, which reassembles messages in a shared buffer through needBytes and decodes them
 * according to connType. Decoded replies reach the UI as Messages on the activity's
 * networkHandler, and the send methods write opcode-prefixed requests on the current connection,
 * so one must be open first.
 */
package com.lanrano.multibubbles.trial.engine.network;

import android.os.Message;

import com.lanrano.multibubbles.trial.activities.BaseActivity;
import com.lanrano.multibubbles.trial.misc.NetworkLobbyMsg;
import com.lanrano.multibubbles.trial.misc.RankRow;
import com.lanrano.multibubbles.trial.misc.TagData;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Random;

/**
 * Class that represents Network functionality.
 * An instance of this class must be created in order to handle all the network connection and communication.
 *
 */
public class Network {
	
	private static final int NETWORK_DISPATCHER_PORT = 61500;
	
	/**
	 * Values of connType, which selects how onData parses incoming bytes; DISPATCHER is set
	 * internally, the others are passed to connectToGateway.
	 */
	public static final int CONN_TYPE_DISPATCHER = 1;
	public static final int CONN_TYPE_REGISTER = 2;
	public static final int CONN_TYPE_LOSTPASS = 3;
	public static final int CONN_TYPE_LOGIN = 4;
	public static final int CONN_TYPE_LOBBY = 5;
	
	/**
	 * Values of Message.what posted to the activity's networkHandler; every decoded reply uses
	 * MSG_CUSTOM.
	 */
	public static final int MSG_CONNECTED = 1;
	public static final int MSG_ERROR = 2;
	public static final int MSG_CLOSED = 3;
	public static final int MSG_CUSTOM = 4;
	
	/**
	 * Capacity of the reassembly buffer; needBytes never copies past it.
	 */
	public static final int MAX_BUF_LEN = 8192; 
	
	/**
	 * Opcodes: the first byte of each request and of each lobby reply, also passed as arg1 of the
	 * posted Message so the receiver can tell replies apart.
	 */
	public static final int NET_OP_PING = 100;
	public static final int NET_OP_REGISTER = 101;
	public static final int NET_OP_LOSTPASS = 102;
	public static final int NET_OP_LOGIN = 103;
	public static final int NET_OP_PROFILE = 104;
	public static final int NET_OP_CREATE_GAME = 105;
	public static final int NET_OP_SAVE_TOURNAMENT = 106;
	public static final int NET_OP_REPLAY_TOURNAMENT = 107;
	public static final int NET_OP_RANK_INFO = 108;
	public static final int NET_OP_RANK_STANDARD = 109;
	public static final int NET_OP_RANK_CONTINUOUS= 110;
	public static final int NET_OP_RANK_CONTINUOUSC = 111;
	public static final int NET_OP_RANK_SHIFTER = 112;
	public static final int NET_OP_RANK_MEGASHIFT = 113; 
	public static final int NET_OP_REPLAY_TOURNAMENT_RANK = 114;
	public static final int NET_OP_CHAT_ENTER = 115;
	public static final int NET_OP_CHAT_JOIN = 116;
	public static final int NET_OP_CHAT_QUIT = 117;
	public static final int NET_OP_CHAT_TIMEOUT = 118;
	public static final int NET_OP_CHAT_MSG = 119;
	public static final int NET_OP_LOGIN_FACEBOOK = 120;
	public static final int NET_OP_LOGIN_TWITTER  = 121;
	
	private BaseActivity baseActivity;
	private NetworkConnection nc;
	
	/**
	 * Parser state for onData; tmpConnType keeps the type requested in connectToGateway while the
	 * dispatcher exchange runs.
	 */
	private int connType;
	private int tmpConnType;
	/**
	 * Holds the message being reassembled, possibly across several onData calls, with bufLen bytes
	 * filled; dataOffset is how far the current chunk has been consumed.
	 */
	private byte buffer[] = new byte[MAX_BUF_LEN];
	private int bufLen;
	private int dataOffset;
	
	
	private String dispatchers[] = {"dispatcher1.dispatch.example",
									 "dispatcher2.dispatch.example",
									 "dispatcher3.dispatch.example",
									 "dispatcher4.dispatch.example",
									 "dispatcher5.dispatch.example",};
	
	
	/**
	 * Closes the current connection, if any, and drops the reference to it.
	 */
	public void release() {
		
		if (nc != null) {
			nc.release();
			nc = null;
		}
	}
	
	
	/**
	 * Entry point for every connection: remembers where to post results and which connection type
	 * to switch to once the dispatcher answers.
	 */
	public void connectToGateway(BaseActivity baseActivity, int connType) {
		
		this.baseActivity = baseActivity;
		this.tmpConnType = connType;
		connectToDispatcher(); 
	}
	
	
	private void connectToDispatcher() {
		
		String dispatcherHost = getRandomDispatcherHost();
		// Marking the dispatcher phase makes onData read the first 6 bytes as a host address and
		// keeps onConnected silent.
		connType = Network.CONN_TYPE_DISPATCHER;
		// Timers are off for the dispatcher connection, so neither request timeouts nor pings
		// apply to it.
		nc = new NetworkConnection(this, dispatcherHost, NETWORK_DISPATCHER_PORT, false);
		nc.start(); // only once nc is set: the connection's thread reports through it
	}

	
	public void setBaseActivity(BaseActivity baseActivity) {
		this.baseActivity = baseActivity; 
	}
	
	
	/*
	 * Handling network connection callbacks 
	 */
	
	public void onConnectError() {
		sendMsg(Network.MSG_ERROR);
	}
	
	
	public void onConnected() {
		
		// Only the connection to the real server is reported; the dispatcher connection is an
		// internal step.
		if (connType != Network.CONN_TYPE_DISPATCHER) {
			sendMsg(Network.MSG_CONNECTED);			
		}
	}
	
	
	/**
	 * Called on the connection thread with len bytes of data. Each pass handles one message; when
	 * needBytes cannot complete it, the bytes it took stay in buffer, the method returns or the
	 * loop ends, and the next call resumes the same message.
	 */
	public void onData(byte[] data, int len) {
		
		// The offset restarts for each chunk, but bufLen does not, because it carries a partial
		// message over.
		dataOffset = 0;
		
		while (len > dataOffset) {
		
			switch(connType) {
			
				case Network.CONN_TYPE_DISPATCHER:
					
					// Dispatcher reply: 4 address bytes then a 2-byte port; onDispatcherConnected
					// reads them from buffer after bufLen was reset.
					if (needBytes(6, data, len, true)) {
						onDispatcherConnected();
					}
					else return;
					
					break;
					
				case Network.CONN_TYPE_REGISTER:
					
					// Registration and lost-password replies are one status byte, posted as an
					// Integer with arg1 0.
					if (needBytes(1, data, len, true)) { 
						sendMsg(new Integer(unsigned(buffer[0])));
					}
					else return;
					
					break;
					
				case Network.CONN_TYPE_LOSTPASS:
					
					if (needBytes(1, data, len, true)) {
						sendMsg(new Integer(unsigned(buffer[0])));
					}
					else return;
					
					break;
					
				case Network.CONN_TYPE_LOGIN:
					
					// loginStatus
					if (!needBytes(1, data, len, false)) return;
					
					// A nonzero status is posted as the error code; the reset drops the byte,
					// since it was read without resetting.
					if (unsigned(buffer[0]) > 0) {

						bufLen = 0;
						sendMsg(new Integer(unsigned(buffer[0])));
					}
					else { 
						
						// Success layout: status, userId in bytes 1-4 little-endian, nickname
						// length in byte 5, the nickname, then MOTD title, MOTD and email, each
						// preceded by a one-byte length. Each check below waits for the next
						// length byte before reading it.
						if (!needBytes(6, data, len, false)) return;

						// userId + nicknameLen + motdLen + emailLen
						if (!needBytes(unsigned(buffer[5]) + 6 + 1, data, len, false)) return;

						// Example: nickname length 4 puts the nickname in bytes 6-9 and the title
						// length at byte 10, so the title starts at msgLen1 = 11; a title length
						// of 8 gives msgLen2 = 19, the index of the MOTD length byte.
						int msgLen1 = unsigned(buffer[5]) + 6 + 1;
						int msgLen2 = msgLen1 + unsigned(buffer[msgLen1-1]);

						if (!needBytes(msgLen2 + 1, data, len, false)) return;

						int msgLen3 = msgLen2 + 1;
						int msgLen4 = msgLen3 + unsigned(buffer[msgLen3-1]);

						if (!needBytes(msgLen4 + 1, data, len, false)) return;
						
						int msgLen5 = msgLen4 + 1;
						int msgLen6 = msgLen5 + unsigned(buffer[msgLen5-1]);

						// Only this last check resets bufLen, so the earlier ones kept re-reading
						// the growing buffer. Each string leaves out the last byte of its length,
						// and only the nickname is decoded explicitly as UTF-8; the other three
						// use the platform default charset.
						if (!needBytes(msgLen6, data, len, true)) return;

						/* userId */
						long userId = (buffer[1] & 0xFF)
								     | (buffer[2] & 0xFF) << 8
							         | (buffer[3] & 0xFF) << 16
							  		 | (buffer[4] & 0xFF) << 24; 

						/* nickname */
						String userNickname = "";
						String motdTitle = "";
						String motd = "";
						String email = "";

						try {
							userNickname = new String(buffer, 6, unsigned(buffer[5])-1, "UTF-8");
							motdTitle = new String(buffer, msgLen1, unsigned(buffer[msgLen1-1])-1);
							motd = new String(buffer, msgLen3, unsigned(buffer[msgLen3-1])-1);
							email = new String(buffer, msgLen5, unsigned(buffer[msgLen5-1])-1);
						} catch (UnsupportedEncodingException e) { }

						// From here on, replies are parsed as lobby messages, several per chunk.
						connType = Network.CONN_TYPE_LOBBY;
						sendMsg(new NetworkLobbyMsg(userId, userNickname, motdTitle, motd, email));
					}
					
					break;
					
				case Network.CONN_TYPE_LOBBY:
					
					// The opcode is read without resetting, so it stays at buffer[0] while the
					// rest of its message arrives.
					if (!needBytes(1, data, len, false)) return;

					switch(unsigned(buffer[0])) {
					
						case Network.NET_OP_CREATE_GAME:
							
							// Game creation reply: gameId in bytes 1-4 and seed in bytes 5-8, both
							// little-endian, posted as a Long[] pair.
							if (!needBytes(9, data, len, true)) continue;
							
							long gameId = (buffer[1] & 0xFF)
											     | (buffer[2] & 0xFF) << 8
												 | (buffer[3] & 0xFF) << 16
												 | (buffer[4] & 0xFF) << 24;
							
							long seed = (buffer[5] & 0xFF)
											     | (buffer[6] & 0xFF) << 8
												 | (buffer[7] & 0xFF) << 16
												 | (buffer[8] & 0xFF) << 24; 
							
							sendMsg(new Long[] {gameId, seed}, Network.NET_OP_CREATE_GAME);
							
							break;
							
						case Network.NET_OP_PROFILE:
							
							// Profile reply is the opcode plus one status byte, posted as an
							// Integer.
							if (!needBytes(2, data, len, true)) continue;
							
							sendMsg(new Integer(unsigned(buffer[1])), Network.NET_OP_PROFILE);
							
							break;
							
						case Network.NET_OP_SAVE_TOURNAMENT:
							
							// Save confirmation is the opcode alone, so the buffered byte is
							// simply dropped; the Message carries only arg1.
							bufLen = 0;
							sendMsg(Network.MSG_CUSTOM, Network.NET_OP_SAVE_TOURNAMENT);
							
							break;
							
						case Network.NET_OP_REPLAY_TOURNAMENT:
							
							// Replay reply carries just the 4-byte little-endian gameId.
							if (!needBytes(5, data, len, true)) continue;
							
							long gameIdReplayTournament = (buffer[1] & 0xFF)
																| (buffer[2] & 0xFF) << 8
																| (buffer[3] & 0xFF) << 16
																| (buffer[4] & 0xFF) << 24;
							
							sendMsg(new Long(gameIdReplayTournament), Network.NET_OP_REPLAY_TOURNAMENT);
							
							break;
							
						case Network.NET_OP_PING:
							
							// Server pings need no answer; dropping the opcode is enough.
							bufLen = 0;
							
							break;
							
						case Network.NET_OP_REPLAY_TOURNAMENT_RANK:
							
							// Same layout as game creation, but posted as a primitive long[]
							// rather than a Long[].
							if (!needBytes(9, data, len, true)) continue;
							
							long gameIdRank = (buffer[1] & 0xFF)
											     | (buffer[2] & 0xFF) << 8
												 | (buffer[3] & 0xFF) << 16
												 | (buffer[4] & 0xFF) << 24;
							
							long seedRank = (buffer[5] & 0xFF)
											     | (buffer[6] & 0xFF) << 8
												 | (buffer[7] & 0xFF) << 16
												 | (buffer[8] & 0xFF) << 24; 
							
							sendMsg(new long[] {gameIdRank, seedRank}, Network.NET_OP_REPLAY_TOURNAMENT_RANK);
							
							break;
							
						case Network.NET_OP_CHAT_JOIN:
							
							// userId + nicknameLen
							if (!needBytes(6, data, len, false)) continue;
							
							// The nickname occupies buffer[5] bytes from byte 6; the decoded
							// string leaves out its last byte.
							if (!needBytes(unsigned(buffer[5]) + 6, data, len, true)) continue;
							
							/* userId */
							long userId = (buffer[1] & 0xFF)
											     | (buffer[2] & 0xFF) << 8
												 | (buffer[3] & 0xFF) << 16
												 | (buffer[4] & 0xFF) << 24; 
							
							/* nickname */
							String nickname = "";
							
							try {
								nickname = new String(buffer, 6, unsigned(buffer[5])-1, "UTF-8"); 
							} catch (UnsupportedEncodingException e) { }
							
							sendMsg(new TagData(userId, nickname), Network.NET_OP_CHAT_JOIN);
							
							break;
							
						case Network.NET_OP_CHAT_QUIT:
						case Network.NET_OP_CHAT_TIMEOUT:
							
							// Quit and timeout share the layout opcode plus userId; arg1 keeps
							// whichever opcode arrived.
							if (!needBytes(5, data, len, true)) continue;
							
							/* userId */
							long userIdQuit = (buffer[1] & 0xFF)
											     | (buffer[2] & 0xFF) << 8
												 | (buffer[3] & 0xFF) << 16
												 | (buffer[4] & 0xFF) << 24; 
							
							sendMsg(new Long(userIdQuit), unsigned(buffer[0]));
							
							break;
							
						case Network.NET_OP_RANK_SHIFTER:
						case Network.NET_OP_RANK_STANDARD:
						case Network.NET_OP_RANK_CONTINUOUS:
						case Network.NET_OP_RANK_CONTINUOUSC:
						case Network.NET_OP_RANK_MEGASHIFT:
							
							// userId + score + nicknameLen
							if (!needBytes(10, data, len, false)) continue;
							
							// Layout: opcode, userId in bytes 1-4, score in bytes 5-8, nickname
							// length in byte 9, nickname from byte 10; a length of 5 needs 15
							// bytes in total.
							int msgLen = 10 + unsigned(buffer[9]);
							
							if (!needBytes(msgLen, data, len, true)) continue;
							
							/* userId */
							long userIdRow = (buffer[1] & 0xFF)
											     | (buffer[2] & 0xFF) << 8
												 | (buffer[3] & 0xFF) << 16
												 | (buffer[4] & 0xFF) << 24;
							
							/* score */
							int scoreRow = (buffer[5] & 0xFF)
											     | (buffer[6] & 0xFF) << 8
												 | (buffer[7] & 0xFF) << 16
												 | (buffer[8] & 0xFF) << 24;
							
							/* nickname */
							String nicknameRow = "";
							
							try {
								nicknameRow = new String(buffer, 10, unsigned(buffer[9])-1, "UTF-8"); 
							} catch (UnsupportedEncodingException e) { }
							
							RankRow row = new RankRow(userIdRow, nicknameRow, scoreRow);
							sendMsg(row, unsigned(buffer[0]));
							
							break;
							
						case Network.NET_OP_RANK_INFO:
							
							if (!needBytes(4, data, len, true)) continue;
							
							// Rank info is three single unsigned bytes, posted as an int[].
							sendMsg(new int[] {unsigned(buffer[1]),
									unsigned(buffer[2]),
									unsigned(buffer[3])}, 									
								Network.NET_OP_RANK_INFO);
							
							break;
							
						case Network.NET_OP_CHAT_MSG:
							
							// userId + msgLen
							if (!needBytes(7, data, len, false)) continue;
							
							/* userId */
							long userIdMsg = (buffer[1] & 0xFF)
											     | (buffer[2] & 0xFF) << 8
												 | (buffer[3] & 0xFF) << 16
												 | (buffer[4] & 0xFF) << 24;
							
							// Unlike the other strings, the chat text length is 16 bits
							// little-endian and counts exactly the text bytes; bytes 0x2C 0x01
							// mean 300, so 307 bytes are needed.
							int msgLength = (buffer[5] & 0xFF)
									         | (buffer[6] & 0xFF) << 8;
							
							if (!needBytes(msgLength + 7, data, len, true)) continue;
							
							String msg = "";
							
							try {
								msg = new String(buffer, 7, msgLength, "UTF-8");
							} catch (UnsupportedEncodingException e) { }
							
							sendMsg(new TagData(userIdMsg, msgLength, msg), Network.NET_OP_CHAT_MSG);
							
							break;
							
						case Network.NET_OP_CHAT_ENTER:
							
							if (!needBytes(3, data, len, true)) continue;
							
							// Lounge count is 16-bit little-endian in bytes 1-2.
							int loungeCount = (buffer[1] & 0xFF) | (buffer[2] & 0xFF) << 8;
							sendMsg(new Integer(loungeCount), Network.NET_OP_CHAT_ENTER);
							break;
							
						default:
							// Unknown opcode: its byte is discarded and the next byte is parsed as
							// a new opcode.
							bufLen = 0;
							break;
					}
					
					// lobby messages keep processing the remaining data
					continue;
					
				default:
					continue;
			}
			
			// all other connection types handle a single message per call
			break;
		}
	}
	
	
	public void onClosed() {
		// Reported when the read loop ends, a write fails or a request times out.
		sendMsg(Network.MSG_CLOSED);
	}
	
	
	/* 
	 * After dispatcher connection and client host received create new connection.
	 */
	
	public void onDispatcherConnected() {
		
		// The dispatcher connection is released before nc is replaced, since no other reference to
		// it remains.
		nc.release();  // close dispatcher connection
		connType = tmpConnType; // continue with new connection
		
		String ip = Integer.toString(unsigned(buffer[0])) + "." +
			   	   Integer.toString(unsigned(buffer[1])) + "." +
			   	   Integer.toString(unsigned(buffer[2])) + "." +
			   	   Integer.toString(unsigned(buffer[3]));
		
		// Port is little-endian: bytes 0x3C, 0xF0 give 60 + 61440 = 61500.
		int port = (buffer[4] & 0xFF) | (buffer[5] & 0xFF) << 8; 
		
		// connect
		nc = new NetworkConnection(this, ip, port, true);
		// This connection runs with timers, so requests time out and idle periods send pings.
		nc.start();
	}

	
	/*
	 * Sending data 
	 */
	
	public void sendRegistrationData(int userDevice, byte[] email, byte password[], byte nickname[]) {
		// Header, then payloads in the same order; each length is cast to one byte, so a field
		// must be at most 255 bytes for the header to match.
		byte buf[] = {NET_OP_REGISTER, (byte) userDevice, (byte) email.length, (byte) password.length, (byte) nickname.length}; 
		nc.writeBytes(buf, true);
		nc.writeBytes(email, true);
		nc.writeBytes(password, true); 
		nc.writeBytes(nickname, true);
	}
	
	
	public void sendProfileData(byte[] email, byte password[], byte nickname[]) {
		// A null field is sent with length 0 and no payload.
		byte buf[] = {NET_OP_PROFILE, email != null ? (byte) email.length : 0, password != null ? (byte) password.length : 0, nickname != null ? (byte) nickname.length : 0}; 
		nc.writeBytes(buf, true);
		if (email != null) nc.writeBytes(email, true);
		if (password != null) nc.writeBytes(password, true); 
		if (nickname != null) nc.writeBytes(nickname, true);
	}
	
	
	public void sendLostPassData(byte email[]) {
		byte buf[] = {NET_OP_LOSTPASS, (byte) email.length}; 
		nc.writeBytes(buf, true);
		nc.writeBytes(email, true);
	}
	
	
	public void sendLoginData(int version, int userDevice, byte email[], byte password[]) {
		// Version and device travel as single bytes ahead of the two lengths.
		byte buf[] = {NET_OP_LOGIN, (byte) version, (byte) userDevice, (byte) email.length, (byte) password.length};
		nc.writeBytes(buf, true);
		nc.writeBytes(email, true);
		nc.writeBytes(password, true);
	}


	public void sendLoginDataExt(int loginType, int version, int userDevice, byte soci_id[], byte soci_token[], byte nickname[], byte email[], byte password[]) {
		// loginType takes the opcode position; the two social fields must be non-null, while
		// nickname, email and password may be null and then count as length 0.
		byte buf[] = {(byte) loginType, (byte) version, (byte) userDevice, (byte) soci_id.length, (byte) soci_token.length,
				nickname != null ? (byte) nickname.length : 0, email != null ? (byte) email.length : 0, password != null ? (byte) password.length : 0};
		nc.writeBytes(buf, true);
		nc.writeBytes(soci_id, true);
		nc.writeBytes(soci_token, true);
		if (nickname != null) nc.writeBytes(nickname, true);
		if (email != null) nc.writeBytes(email, true);
		if (password != null) nc.writeBytes(password, true);
	}
	
	
	public void sendCreateGame(int gameType, int gameMode) {
		
		byte buf[] = {NET_OP_CREATE_GAME, (byte) gameType, (byte) gameMode};
		nc.writeBytes(buf, true);
	}
	

	public void sendTournamentResults(ArrayList<Long> state, long seed) {
		
		// The first two entries of state are not sent, and each later entry is truncated to one
		// byte. Example: 12 entries send 10 bytes, announced as length bytes 0x0A, 0x00.
		byte stateBuf[] = new byte[state.size()-2];
		
		// The seed goes out as 4 little-endian bytes, the same order the parser uses for incoming
		// ids.
		byte buf[] = {NET_OP_SAVE_TOURNAMENT, (byte) (seed & 0xFF), (byte) (seed >> 8), (byte) (seed >> 16), (byte) (seed >> 24),
				(byte) (stateBuf.length & 0xFF), (byte) (stateBuf.length >> 8)};		
		nc.writeBytes(buf, true);
		
		for(int x=2; x<state.size(); x++) {
			stateBuf[x-2] = state.get(x).byteValue();
		}
		
		nc.writeBytes(stateBuf, true);
	}
	
	
	public void sendTournamentReplay(long gameId) {
		
		// gameId as 4 little-endian bytes; the reply is handled under NET_OP_REPLAY_TOURNAMENT.
		byte buf[] = {NET_OP_REPLAY_TOURNAMENT, (byte) (gameId & 0xFF), (byte) (gameId >> 8), (byte) (gameId >> 16), (byte) (gameId >> 24)};
		nc.writeBytes(buf, true);
	}
	
	
	public void sendTournamentReplayRank(long gameId) {
		
		// The reply is handled under NET_OP_REPLAY_TOURNAMENT_RANK with a gameId and seed.
		byte buf[] = {NET_OP_REPLAY_TOURNAMENT_RANK, (byte) (gameId & 0xFF), (byte) (gameId >> 8), (byte) (gameId >> 16), (byte) (gameId >> 24)};
		nc.writeBytes(buf, true);
	}
	
	
	public void sendRankRequest(int gameMode, int sortType) {
		
		// gameMode is written in the opcode position, followed by sortType.
		byte buf[] = {(byte) gameMode, (byte) sortType};
		nc.writeBytes(buf, true);
	}


	public void sendChatEnter() {
		
		byte buf[] = {NET_OP_CHAT_ENTER};
		nc.writeBytes(buf, true);
	}
	

	public void sendChatQuit() {
		
		byte buf[] = {NET_OP_CHAT_QUIT};
		// Written as a non-request, so only the idle timer is started and no reply is awaited
		// before a timeout.
		nc.writeBytes(buf, false);
	}
	

	public void sendChatMsg(byte msg[]) {
		
		// Text length as 16-bit little-endian, the same format the parser reads back for
		// NET_OP_CHAT_MSG.
		byte buf[] = {NET_OP_CHAT_MSG, (byte) (msg.length & 0xFF), (byte) (msg.length >> 8)};
		nc.writeBytes(buf, false);
		nc.writeBytes(msg, false);
	}
	
	
	private String getRandomDispatcherHost() {
		
		// the system property "multibubbles.dispatcher" names the one dispatcher to use instead
		String host = System.getProperty("multibubbles.dispatcher");
		if (host != null) return host;
		
		Random rn = new Random();
		// nextDouble is below 1, so the index is 0 through 4, each equally likely.
		return dispatchers[(int) (rn.nextDouble() * dispatchers.length)];
	}
	
	
	/**
	 * Makes buffer hold at least len bytes of the current message, taking bytes from data at
	 * dataOffset. It copies no more than the shortfall, so a following message's bytes stay in
	 * data for the next pass. It returns true once complete, clearing bufLen if resetBufLen is
	 * set, though the bytes stay readable until the next message overwrites them; otherwise it
	 * returns false after taking what is available.
	 */
	private boolean needBytes(int len, byte data[], int dataLen, boolean resetBufLen) {
		
		if (bufLen >= len) {
			
			if (resetBufLen) bufLen = 0;
			return true;
		}
		
		// An empty chunk adds nothing; the shortfall is kept for the next call.
		if (dataLen == 0) return false;
		
		int copyLen = dataLen - dataOffset;
		
		// Example: needing 9 with 1 buffered and 20 unread bytes copies 8, leaving 12 in data.
		if (copyLen >= len - bufLen) copyLen = len - bufLen;
		// Keeps the copy inside the buffer whatever length was asked for.
		if (bufLen + copyLen > MAX_BUF_LEN) copyLen = MAX_BUF_LEN - bufLen; 
		
		for(int x=0; x<copyLen; x++) {
			buffer[bufLen + x] = data[dataOffset + x];
		}
		
		bufLen += copyLen;
		dataOffset += copyLen;
		
		if (bufLen >= len) { 
			
			if (resetBufLen) bufLen = 0;
			return true;
		}
		
		// Tells the connection thread to read exactly the missing byte count next time.
		if (nc != null) nc.setReadLen(len - bufLen);
		
		return false;
	}
	
	
	/*
	 * Sending message to UI thread via network handler.
	 */
	
	private void sendMsg(Object obj) {
		sendMsg(obj, 0);
	}
	
	
	/**
	 * Replies carrying data: what is MSG_CUSTOM, arg1 the opcode (0 for non-lobby replies), obj
	 * the payload. Nothing is posted before an activity is set.
	 */
	private void sendMsg(Object obj, int op) {
		
		Message msg = Message.obtain();
		msg.what = Network.MSG_CUSTOM;
		msg.obj = obj;
		msg.arg1 = op;
		
		if (baseActivity != null) baseActivity.networkHandler.sendMessage(msg);
	}
	
	
	private void sendMsg(int what) {
		sendMsg(what, 0);
	}
	
	
	private void sendMsg(int what, int op) {
		
		if (baseActivity != null) {
			
			// With no opcode, an empty message carries just what; otherwise arg1 carries the
			// opcode.
			if (op == 0) baseActivity.networkHandler.sendEmptyMessage(what);
			else {
				
				Message msg = Message.obtain();
				msg.what = what;
				msg.arg1 = op;
				baseActivity.networkHandler.sendMessage(msg);
			}
		}
	}
	
	
	/*
	 * Method for converting signed byte value into integer. 
	 */
	
	private static final int unsigned(byte b) {
	    // Masks sign extension: the byte 0xC8 reads as -56 but gives 200.
	    return 0xFF & b;
	}
}
