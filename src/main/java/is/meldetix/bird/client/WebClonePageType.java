/*
 * Lists page types and copies an existing page type, chosen by name, under a new name, then
 * returns to the page type list.
 */
package is.meldetix.bird.client;

import is.meldetix.bird.BirdDatabase;
import is.meldetix.bird.BirdException;
import is.meldetix.bird.BirdPageType;
import is.meldetix.bird.WebContext;
import is.meldetix.bird.WebElementBase;
import is.meldetix.bird.core.BirdUtil;

import javax.servlet.http.HttpServletRequest;

public final class WebClonePageType extends WebElementBase {

	public void doGet(WebContext context) throws BirdException {
		BirdUtil.view_generateXML(
			context,
			"role,id,name",
			"bird_pagetype",
			null,
			"name");
	}

	public void doPost(WebContext context) throws BirdException {
		HttpServletRequest req = context.getRequest();
		String pagetype = req.getParameter("pagetype");
		String name = req.getParameter("name");
		// Missing parameters become empty strings, so the checks below need no null tests. An
		// empty new name or an unknown source type leaves the database unchanged, but the redirect
		// still happens.
		if (pagetype == null) {
			pagetype = "";
		}
		if (name == null) {
			name = "";
		}
		if (!name.equals("")) {
			BirdDatabase db = context.getSession().getDatabase();
			BirdPageType pt = db.getPageTypeByName(pagetype);
			if (pt != null) {
				pt = db.createPageType(pt);
				pt.setName(name);
				pt.save();
			}
		}
		context.setRedirectPage("bird:pagetypes");
	}
}
