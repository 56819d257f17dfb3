/*
 * Sends the submitted form as a plain-text email through the server in mailserver to the sendto
 * address. It then redirects to url when that parameter is set. Sender name, sender address and
 * subject come from element parameters when set, otherwise from the form fields of the same name.
 * The body always comes from the form.
 */
package is.meldetix.bird;

import is.meldetix.net.SMTP;

import java.io.IOException;

public final class WebSendEmail extends WebForm
{
	@Override
	public void doSave(WebContext context,Form data) throws BirdException
	{
		try
		{
			String mailserver=context.getParameter("mailserver");
			String sendto=context.getParameter("sendto");

			String body=data.getString("body");
			
			String name=context.getParameter("name");
			if (name==null) name=data.getString("name");
			
			String from=context.getParameter("from");
			if (from==null) from=data.getString("from");
			
			String subject=context.getParameter("subject");
			if (subject==null) subject=data.getString("subject");

			SMTP smtp=new SMTP(mailserver);
			try
			{
				smtp.setContentType("text/plain");
				smtp.setBody(body);
				smtp.setFrom(from);
				// The display name is set only when found; the sender address and subject are
				// passed on even when null.
				if (name!=null) smtp.setFromName(name);
				smtp.setSubject(subject);
				smtp.send(sendto);
			}
			finally
			{
				// The SMTP connection is closed even when sending throws.
				smtp.close();
			}
			
			String redirect=context.getParameter("url");
			if (redirect!=null) context.setRedirectPage(redirect);
		}
		catch (IOException e)
		{
			throw new BirdException(e);
		}
	}
}
