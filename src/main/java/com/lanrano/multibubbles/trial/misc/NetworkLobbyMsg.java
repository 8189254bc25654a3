package com.lanrano.multibubbles.trial.misc;

/**
 * The server's answer to a successful login. It also stands for the signed-in user of the session.
 */
public class NetworkLobbyMsg {
	public long id;
	public String nickname;
	public String motdTitle;
	public String motd;
	public String email;
	
	public NetworkLobbyMsg(long id, String nickname, String motdTitle, String motd, String email) {
		this.id = id;
		this.nickname = nickname;
		this.motdTitle = motdTitle;
		this.motd = motd;
		this.email = email;
	}
	
	public long getId() {
		return id;
	}
	
	public String getNickname() {
		return nickname;
	}
}
