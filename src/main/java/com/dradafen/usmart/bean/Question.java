/*
 * Plain data holder for one question record with public fields and no behaviour; Questions uses
 * qid as its key.
 */
package com.dradafen.usmart.bean;

public class Question {
	public String qid;
	public String body;
	public String userId;
	public long createTime;
	public int status;
	public String type;
	public int os;
	public String question_icon;
	public String systemVersion;
	public String replyBody;
	public long replyTime;
}
