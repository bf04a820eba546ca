/*
 * Sends mail through JavaMail in three forms, each built from a MailSenderInfo: plain text, HTML,
 * and HTML with one file attachment. Every method builds a Session from the info's properties and
 * adds an EmailAuthenticator with the info's user name and password when validation is on. It then
 * fills in the sender, recipient, subject and date and sends with Transport.send. Each method
 * returns true only when sending completes, and false on any exception, which is printed and not
 * rethrown.
 */
package com.zaldalia.alan.util;

import android.util.Log;

import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class SimpleMailSender {
	
		    /**
		     * 以文本格式发送邮件
		     * 
		     * @param mailSenderInfo
		     *            待发送的邮件的信息
		     * @return
		     */
		    public boolean sendEmailText(MailSenderInfo mailSenderInfo) {
		        // 判断是否需要身份认证
		        EmailAuthenticator emailAuthenticator = null;
		        // Each call builds a new Session from the info's properties rather than sharing a
		        // default one.
		        Properties mailProperties = mailSenderInfo.getProperties();
		        // Without validation the authenticator stays null, and the session sends without
		        // logging in.
		        if (mailSenderInfo.isValidate()) {
		            // 如果需要身份认证，则创建一个密码验证器
		            emailAuthenticator = new EmailAuthenticator(mailSenderInfo
		                    .getUserName(), mailSenderInfo.getUserPwd());
		        }
		        // 根据邮件会话属性和密码验证器构造一个发送邮件的session
		        Session sendMailSession = Session.getInstance(
		                mailProperties, emailAuthenticator);
		        sendMailSession.setDebug(false);
		        try {
		            // 根据session创建一个邮件消息
		            Message mailMessage = new MimeMessage(sendMailSession);
		            // 创建邮件发送者地址
		            Address from = new InternetAddress(mailSenderInfo
		                    .getFromMailAddress());
		            // 设置邮件消息的发送者
		            mailMessage.setFrom(from);
		            // 创建邮件的接收者地址，并设置到邮件消息中
		            mailMessage.setRecipient(Message.RecipientType.TO, new InternetAddress(mailSenderInfo.getToMailAddress()));
		            // 设置邮件消息的主题
		            mailMessage.setSubject(mailSenderInfo.getTitle());
		            // 设置邮件消息发送的时间
		            mailMessage.setSentDate(new Date());
		            // 设置邮件消息的主要内容
		            String mailContent = mailSenderInfo.getContent();
		            // setText gives a plain-text body, unlike the HTML content types used by the
		            // two methods below.
		            mailMessage.setText(mailContent);
		            // 发送邮件
		            
		            Transport.send(mailMessage);
		            // Reached only after Transport.send returns; it blocks for the whole SMTP
		            // exchange, so these methods belong off the UI thread.
		            Log.i("wet", "发送成功");
		            return true;
		        } catch (Exception ex) {
		            ex.printStackTrace();
		        }
		        return false;
}
		    //发送HTML邮件
		    public boolean sendMailHtml(MailSenderInfo senderInfo) {
				// 判断是否需要身份认证
				EmailAuthenticator authenticator = null;
				if (senderInfo.isValidate()) {
					// 如果需要身份认证，则创建一个密码验证器
					authenticator = new EmailAuthenticator(senderInfo
							.getUserName(), senderInfo.getUserPwd());
				}
				// 根据邮件会话属性和密码验证器构造一个发送邮件的session
				Session sendMailSession = Session.getInstance(senderInfo
						.getProperties(), authenticator);
				try {
					// 根据session创建一个邮件消息
					Message mailMessage = new MimeMessage(sendMailSession);
					// 创建邮件发送者地址
					Address from = new InternetAddress(senderInfo
							.getFromMailAddress());
					// 设置邮件消息的发送者
					mailMessage.setFrom(from);
					// 创建邮件的接收者地址，并设置到邮件消息中
					Address to = new InternetAddress(senderInfo
							.getToMailAddress());
					// Message.RecipientType.TO属性表示接收者的类型为TO
					mailMessage.setRecipient(Message.RecipientType.TO, to);
					// 设置邮件消息的主题
					mailMessage.setSubject(senderInfo.getTitle());
					// 设置邮件消息发送的时间
					mailMessage.setSentDate(new Date());
					
					// The explicit utf-8 charset keeps non-ASCII body text intact.
					mailMessage.setContent(senderInfo.getContent(),"text/html;charset=utf-8");
					// 发送邮件
					Transport.send(mailMessage);
					return true;
				} catch (Exception ex) {
					// Bad addresses, login failures and network errors all end here, so a false
					// result cannot tell them apart.
					ex.printStackTrace();
				}
				return false;
			}
/**
 * 发送包含附件的html文档
 * @param senderInfo
 * @param file_str
 * @return
 */
		    public boolean sendMailForFile(MailSenderInfo senderInfo, String file_str) {
				// 判断是否需要身份认证
				EmailAuthenticator authenticator = null;
				if (senderInfo.isValidate()) {
					// 如果需要身份认证，则创建一个密码验证器
					authenticator = new EmailAuthenticator(senderInfo
							.getUserName(), senderInfo.getUserPwd());
				}
				// 根据邮件会话属性和密码验证器构造一个发送邮件的session
				Session sendMailSession = Session.getInstance(senderInfo
						.getProperties(), authenticator);
				try {
					
					Message message = new MimeMessage(sendMailSession);
					message.setFrom(new InternetAddress(senderInfo.getFromMailAddress()));
					message.setRecipient(Message.RecipientType.TO, new InternetAddress(senderInfo.getToMailAddress()));
					message.setSubject(senderInfo.getTitle());
					message.setSentDate(new Date());
					//设置文件信息

					MimeMultipart mmp = new MimeMultipart("mixed");
					// A null or blank path leaves a multipart that holds only the HTML part.
					if(file_str != null && !file_str.trim().equals(""))
					{
						MimeBodyPart mbp = new MimeBodyPart();
						// The file is read when the message is written out, and the attachment
						// takes the file's own name without its directory.
						FileDataSource fds = new FileDataSource(file_str);
						mbp.setDataHandler(new DataHandler(fds));
						mbp.setFileName(fds.getName());
						mmp.addBodyPart(mbp);
					}
					
					// Added after any attachment, so the HTML is the last part of the mixed
					// multipart.
					MimeBodyPart mbp = new MimeBodyPart();
					mbp.setContent(senderInfo.getContent(),"text/html;charset=utf-8");
					mmp.addBodyPart(mbp);
					
					message.setContent(mmp);
					// Updates the message headers to match the multipart content before sending.
					message.saveChanges();
					Transport.send(message);
					
					
					return true;
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return false;
			}
}
