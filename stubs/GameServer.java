/*
 * Stand-in for the game's server, so that the app can be run and tested on this machine. It is
 * not the real server: one small program that answers, on loopback, what the app's
 * engine/network/Network.java sends, in the byte layout that Network reads.
 *
 * - The dispatcher (port 61500) answers each connection with 127.0.0.1 and the gateway's port
 *   (6 bytes, the port low byte first) and closes it.
 * - The gateway (port 61501, or the second argument) takes registrations, lost passwords and
 *   logins (password, or a Facebook/Twitter id whose token it does not check), then the lobby:
 *   profile, create game, save results, replays, rankings in pages, chat and ping.
 *
 * Everything is kept in memory: the accounts of the accounts file (stubs/accounts.txt, or the
 * first argument) plus registrations, games, saved results and the chat lobby. It does not replay
 * a game, so a saved result's score is the number of recorded steps.
 * Its status bytes are its own: 0 done; login: 1 wrong e-mail or password, 2 version too old;
 * register and profile: 1 e-mail taken, 2 nickname taken; lost password: 1 unknown e-mail.
 *
 * Run: java stubs/GameServer.java [accounts file] [gateway port]
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class GameServer {
	static final int DISPATCHER_PORT = 61500;
	static final int PAGE_SIZE = 20;
	static final int MIN_VERSION = 1;

	static class Account {
		int id;
		String email, password, nickname;
	}

	static class Game {
		int id, mode, score = -1; // the score is set when the result is saved
		long seed;
		Account owner;
	}

	static final List<Account> accounts = new ArrayList<>();
	static final HashMap<String, Account> socialAccounts = new HashMap<>();
	static final List<Game> games = new ArrayList<>();
	static final List<Client> chat = new ArrayList<>();
	static final Random random = new Random();

	public static void main(String[] args) throws IOException {
		for (String line : Files.readAllLines(Paths.get(args.length > 0 ? args[0] : "stubs/accounts.txt"))) {
			String[] f = line.trim().split("\\s+");
			if (f.length == 3 && !f[0].startsWith("#")) addAccount(f[0], f[1], f[2]);
		}
		int gatewayPort = args.length > 1 ? Integer.parseInt(args[1]) : 61501;
		InetAddress loopback = InetAddress.getLoopbackAddress();
		ServerSocket dispatcher = new ServerSocket(DISPATCHER_PORT, 50, loopback);
		ServerSocket gateway = new ServerSocket(gatewayPort, 50, loopback);
		Thread t = new Thread(() -> {
			while (true) {
				try (Socket s = dispatcher.accept()) {
					byte[] a = loopback.getAddress();
					s.getOutputStream().write(new byte[] {a[0], a[1], a[2], a[3], (byte) gatewayPort, (byte) (gatewayPort >> 8)});
				} catch (IOException e) { }
			}
		});
		t.start();
		System.out.println("GameServer: dispatcher on " + DISPATCHER_PORT + ", gateway on " + gatewayPort);
		while (true) new Thread(new Client(gateway.accept())).start();
	}

	static Account addAccount(String email, String password, String nickname) {
		Account a = new Account();
		a.id = accounts.size() + 1;
		a.email = email;
		a.password = password;
		a.nickname = nickname;
		accounts.add(a);
		return a;
	}

	static Account find(String email, String nickname) {
		for (Account a : accounts) {
			if (!email.isEmpty() && a.email.equalsIgnoreCase(email) || !nickname.isEmpty() && a.nickname.equalsIgnoreCase(nickname)) return a;
		}
		return null;
	}

	static Game newGame(Account owner, long seed, int mode) {
		Game g = new Game();
		g.id = games.size() + 1;
		g.seed = seed;
		g.mode = mode;
		g.owner = owner;
		games.add(g);
		return g;
	}

	/** One connection to the gateway. */
	static class Client implements Runnable {
		final Socket socket;
		DataInputStream in;
		OutputStream out;
		Account user;

		Client(Socket socket) {
			this.socket = socket;
		}

		public void run() {
			try {
				in = new DataInputStream(socket.getInputStream());
				out = socket.getOutputStream();
				while (serve(in.readUnsignedByte())) { }
			} catch (IOException e) { }
			synchronized (GameServer.class) {
				// a peer that drops out of the chat without quitting times out
				if (chat.remove(this)) broadcast(msg(118).int32(user.id));
			}
			try { socket.close(); } catch (IOException e) { }
		}

		int u16() throws IOException {
			return in.readUnsignedByte() | in.readUnsignedByte() << 8;
		}

		long u32() throws IOException {
			return u16() | (long) u16() << 16;
		}

		String text(int len) throws IOException {
			byte[] b = new byte[len];
			in.readFully(b);
			return new String(b, StandardCharsets.UTF_8);
		}

		void send(Msg m) throws IOException {
			synchronized (out) { out.write(m.toByteArray()); }
		}

		void broadcast(Msg m) {
			for (Client c : chat) {
				if (c != this) {
					try { c.send(m); } catch (IOException e) { }
				}
			}
		}

		/** Answers one request; false ends the connection. */
		boolean serve(int op) throws IOException {
			synchronized (GameServer.class) {
				if (user == null) {
					switch (op) {
						case 101: { // register
							in.readUnsignedByte(); // device
							int e = in.readUnsignedByte(), p = in.readUnsignedByte(), n = in.readUnsignedByte();
							String email = text(e), password = text(p), nickname = text(n);
							Account a = find(email, nickname);
							if (a == null) addAccount(email, password, nickname);
							send(msg(a == null ? 0 : a.email.equalsIgnoreCase(email) ? 1 : 2));
							return false;
						}
						case 102: { // lost password: a real server would mail a new one
							send(msg(find(text(in.readUnsignedByte()), "") != null ? 0 : 1));
							return false;
						}
						case 103: { // login
							int version = in.readUnsignedByte();
							in.readUnsignedByte(); // device
							int e = in.readUnsignedByte(), p = in.readUnsignedByte();
							String email = text(e), password = text(p);
							Account a = find(email, "");
							if (version < MIN_VERSION) return login(null, 2);
							return login(a != null && a.email.equalsIgnoreCase(email) && a.password.equals(password) ? a : null, 1);
						}
						case 120: // login with a Facebook or a Twitter id
						case 121: {
							in.readUnsignedByte(); // version
							in.readUnsignedByte(); // device
							int[] len = new int[5];
							for (int x = 0; x < 5; x++) len[x] = in.readUnsignedByte();
							String id = text(len[0]);
							text(len[1]); // token
							String nickname = text(len[2]), email = text(len[3]), password = text(len[4]);
							Account a = socialAccounts.get(op + ":" + id);
							if (a == null) {
								a = addAccount(email, password, nickname);
								if (nickname.isEmpty()) a.nickname = "Player" + a.id;
								socialAccounts.put(op + ":" + id, a);
							}
							return login(a, 1);
						}
					}
					return false;
				}
				switch (op) {
					case 100: // ping
						send(msg(100));
						return true;
					case 104: { // profile: only the fields that are sent change
						int e = in.readUnsignedByte(), p = in.readUnsignedByte(), n = in.readUnsignedByte();
						String email = text(e), password = text(p), nickname = text(n);
						Account byEmail = find(email, ""), byNickname = find("", nickname);
						int status = byEmail != null && byEmail != user ? 1 : byNickname != null && byNickname != user ? 2 : 0;
						if (status == 0) {
							if (e > 0) user.email = email;
							if (p > 0) user.password = password;
							if (n > 0) user.nickname = nickname;
						}
						send(msg(104).int8(status));
						return true;
					}
					case 105: { // create game: mode, then the tournament type
						int mode = in.readUnsignedByte();
						in.readUnsignedByte();
						Game g = newGame(user, 1359738 + random.nextInt(33000000), mode);
						send(msg(105).int32(g.id).int32(g.seed));
						return true;
					}
					case 106: { // save results: the score is the number of steps
						long seed = u32();
						int steps = u16();
						in.readFully(new byte[steps]);
						for (int x = games.size() - 1; x >= 0; x--) {
							Game g = games.get(x);
							if (g.owner == user && g.seed == seed) {
								g.score = steps;
								break;
							}
						}
						send(msg(106));
						return true;
					}
					case 107: // replay a tournament game, or a ranked game, as a new game
					case 114: {
						long id = u32();
						Game g = id > 0 && id <= games.size() ? games.get((int) id - 1) : null;
						Game replay = g == null ? null : newGame(user, g.seed, g.mode);
						Msg m = msg(op).int32(replay == null ? 0 : replay.id);
						send(op == 114 ? m.int32(replay == null ? 0 : replay.seed) : m);
						return true;
					}
					case 109: case 110: case 111: case 112: case 113: { // one page of a mode's ranking
						int page = in.readUnsignedByte();
						List<Game> ranked = new ArrayList<>();
						for (Game g : games) {
							if (g.mode == op - 108 && g.score >= 0) ranked.add(g);
						}
						ranked.sort((a, b) -> b.score - a.score);
						int from = Math.min(page * PAGE_SIZE, ranked.size()), to = Math.min(from + PAGE_SIZE, ranked.size());
						send(msg(108).int8(op).int8(to - from).int8(to < ranked.size() ? 1 : 0));
						for (Game g : ranked.subList(from, to)) {
							send(msg(op).int32(g.id).int32(g.score).string(g.owner.nickname));
						}
						return true;
					}
					case 115: { // enter the chat: the others, then this user's join for them
						Msg m = msg(115).int8(chat.size()).int8(chat.size() >> 8);
						for (Client c : chat) m.int8(116).int32(c.user.id).string(c.user.nickname);
						send(m);
						broadcast(msg(116).int32(user.id).string(user.nickname));
						chat.add(this);
						return true;
					}
					case 117: // quit the chat
						if (chat.remove(this)) broadcast(msg(117).int32(user.id));
						return true;
					case 119: { // chat message
						int len = u16();
						byte[] b = new byte[len];
						in.readFully(b);
						if (chat.contains(this)) broadcast(msg(119).int32(user.id).int8(len).int8(len >> 8).bytes(b));
						return true;
					}
				}
				return false;
			}
		}

		boolean login(Account a, int failure) throws IOException {
			if (a == null) {
				send(msg(failure));
				return false;
			}
			user = a;
			int ranked = 0;
			for (Game g : games) {
				if (g.score >= 0) ranked++;
			}
			send(msg(0).int32(a.id).string(a.nickname).string("Welcome, " + a.nickname)
				.string(chat.size() + " players in the lobby, " + ranked + " games ranked.").string(a.email));
			return true;
		}
	}

	static Msg msg(int op) {
		return new Msg().int8(op);
	}

	/** A message in Network's layout: numbers low byte first, strings with their length plus one and a closing 0. */
	static class Msg extends ByteArrayOutputStream {
		Msg int8(int v) {
			write(v);
			return this;
		}

		Msg int32(long v) {
			return int8((int) v).int8((int) (v >> 8)).int8((int) (v >> 16)).int8((int) (v >> 24));
		}

		Msg bytes(byte[] b) {
			write(b, 0, b.length);
			return this;
		}

		Msg string(String s) {
			byte[] b = s.getBytes(StandardCharsets.UTF_8);
			return int8(b.length + 1).bytes(b).int8(0);
		}
	}
}
