/*
 * Registers the core admin site's records in the database on install and removes them on
 * uninstall. A static block reads the build number from bird.properties into VERSION and into the
 * info that getInfo returns. start loads the language bundle into the static lang field, and
 * install calls it first because the menu entries at its end read their labels from that bundle.
 * install then saves pages, page types, elements, one template, static files, images and menu
 * entries, which refer to one another only through shared name and alias strings. uninstall
 * deletes records by those same strings.
 */
package is.meldetix.bird.core;

import is.meldetix.bird.BirdComponentBase;
import is.meldetix.bird.BirdDatabase;
import is.meldetix.bird.BirdElement;
import is.meldetix.bird.BirdException;
import is.meldetix.bird.BirdPage;
import is.meldetix.bird.BirdPageType;
import is.meldetix.bird.BirdServlet;
import is.meldetix.bird.BirdSession;
import is.meldetix.bird.BirdTemplate;
import is.meldetix.bird.WebUser;
import is.meldetix.util.Util;

import java.io.IOException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Creates resources such as pages, page types, elemenets.
 */
public final class Install extends BirdComponentBase
{
	/**
	 * Current version/build number.
	 */
	public static String VERSION="";
	/**
	 * Resource bundle for current language.
	 */
	static ResourceBundle lang;

	/**
	 * Metadata shared by every instance: filled once in the static block and returned as is by
	 * getInfo.
	 */
	private static final Properties info=new Properties();
	static
	{
		// If loading throws IOException, the exception is swallowed and VERSION keeps its empty
		// default, so class loading still succeeds.
		try
		{
			Properties props=new Properties();
			// The resource is looked up relative to BirdServlet's package, not this class's
			// package, so bird.properties must sit beside BirdServlet.
			props.load(BirdServlet.class.getResourceAsStream("bird.properties"));
			VERSION=props.getProperty("bird.version");
		}
		catch(IOException ioe){}
		// The name is fixed and the version comes from the properties file read above, so getInfo
		// needs no state set later.
		info.put("name","Bird:Core");
		info.put("version",VERSION);
	}

	/** {@inheritDoc} */
	@Override
	public Properties getInfo(){return info;}

	/** {@inheritDoc} */
	@Override
	public final void start(BirdSession context) throws BirdException
	{
		// lang is static, so the locale of the latest start call applies to all instances and to
		// any later install.
		lang=ResourceBundle.getBundle("is.meldetix.bird.core.bird_core",context.getLocale());
	}

	/** {@inheritDoc} */
	@Override
	public final void install(BirdSession context) throws BirdException
	{
		// lang must be loaded before the menu labels at the end of install are read; without this
		// call, lang could still be null when lang.getString runs.
		start(context);
		
		BirdDatabase db=context.getDatabase();
		try
		{
			// Each record is filled with put calls on a fresh object and written by save, after
			// which the variable is reused for the next record; every record here is marked
			// isprivate "1".
			BirdPage page=db.createPage();
			page.put("isprivate","1");
			page.put("title","Start");
			// name is the page's path under admin/, while alias is the key that uninstall passes
			// to deletePage, so changing an alias needs the matching change in uninstall.
			page.put("name","admin/bird_main.html");
			page.put("alias","bird:start");
			// The page type is referred to by its name string; bird:edit is created further down
			// in the page type section.
			page.put("pagetype","bird:edit");
			// Body markup is read from a resource under files/ relative to this class; a read
			// failure throws IOException, which ends install at the catch below.
			page.put("body",Util.getResourceString(this,"files/edit_main.html"));
			page.save();
			
			page=db.createPage();
			page.put("isprivate","1");
			// The menu entry at the end of install points at this same file name,
			// bird_componentlist.html, so the two must change together.
			page.put("name","admin/bird_componentlist.html");
			page.put("alias","bird:componentlist");
			page.put("title", "Components");
			page.put("pagetype","bird:edit");
			// A page with several elements takes a Vector of element names in order. Pages with a
			// single element pass a plain String instead.
			Vector elements=new Vector();
			elements.addElement("bird:core_lang");
			elements.addElement("bird:componentlist");
			page.put("elements",elements);
			page.put("body",Util.getResourceString(this,"files/componentlist.html"));
			page.save();
			
			page=db.createPage();
			page.put("isprivate","1");
			page.put("name","admin/bird_component.html");
			page.put("alias","bird:component");
			page.put("title","Component");
			page.put("pagetype","bird:edit");
			elements=new Vector();
			elements.addElement("bird:core_lang");
			elements.addElement("bird:component");
			page.put("elements",elements);
			page.put("body",Util.getResourceString(this,"files/component.html"));
			page.save();
			
			page=db.createPage();
			page.put("isprivate","1");
			page.put("name","admin/bird_menulist.html");
			page.put("alias","bird:menulist");
			page.put("title","Menu list");
			page.put("pagetype","bird:edit");
			elements=new Vector();
			elements.addElement("bird:core_lang");
			elements.addElement("bird:menulist");
			page.put("elements",elements);
			page.put("body",Util.getResourceString(this,"files/menulist.html"));
			page.save();
			
			page=db.createPage();
			page.put("isprivate","1");
			page.put("name","admin/bird_menuedit.html");
			page.put("alias","bird:menuedit");
			page.put("title","Menu edit");
			page.put("pagetype","bird:edit");
			elements=new Vector();
			elements.addElement("bird:core_lang");
			elements.addElement("bird:menuedit");
			page.put("elements",elements);
			page.put("body",Util.getResourceString(this,"files/menuedit.html"));
			page.save();
			
			page=db.createPage();
			page.put("isprivate","1");
			page.put("name","admin/bird_menu.html");
			// This page uses its own page type, bird:menu, instead of the bird:edit type shared by
			// most admin pages.
			page.put("pagetype","bird:menu");
			page.put("alias","bird:menu");
			page.put("title","Self Service menu");
			elements=new Vector();
			elements.addElement("bird:menu");
			page.put("elements",elements);
			// Names the template saved below, so the two names must stay equal.
			page.put("templates","bird:menu_templates");
			page.put("body",Util.getResourceString(this,"files/menu.html"));
			page.save();
			
			page=db.createPage();
			// The body is left empty here; the bird:index page type saved below carries its own
			// head, body and bird:frame element.
			page.put("isprivate","1");
			page.put("alias","bird:edit_index");
			page.put("pagetype","bird:index");
			page.put("name","admin/bird_index.html");
			page.put("title","Self Service");
			page.put("body","");
			page.save();
			
			page=db.createPage();
			page.put("isprivate","1");
			page.put("alias","bird:login");
			page.put("pagetype","bird:login");
			page.put("name","admin/bird_login.html");
			page.put("title","Self Service login");
			page.put("body","");
			page.save();
			
			// Shares the bird:login page type with the login page above but has its own body from
			// login_error.html.
			page=db.createPage();
			page.put("isprivate","1");
			page.put("alias","bird:login_error");
			page.put("pagetype","bird:login");
			page.put("name","admin/bird_login_error.html");
			page.put("title","Self Service login");
			page.put("body",Util.getResourceString(this,"files/login_error.html"));
			page.save();

			page=db.createPage();
			page.put("isprivate","1");
			page.put("alias","bird:header");
			page.put("pagetype","bird:header");
			page.put("name","admin/bird_header.html");
			page.put("title","Self Service header");
			page.put("body","");
			page.save();

			page=db.createPage();
			page.put("isprivate","1");
			page.put("alias","bird:webxml");
			// An empty page type and a single element given as a plain String; the page name ends
			// in .xml instead of .html.
			page.put("pagetype","");
			page.put("name","admin/bird_menu.xml");
			page.put("title","Self Service XML Menu");
			page.put("elements","bird:xmlmenu");
			page.put("body","");
			page.save();

			page=db.createPage();
			page.put("isprivate","1");
			page.put("alias","bird:status");
			page.put("pagetype","");
			page.put("name","admin/bird_status.html");
			page.put("title","Self Service Status");
			// bird:webstatus is the element registered below with the WebStatus class.
			page.put("elements","bird:webstatus");
			page.put("body","");
			page.save();
			
			page=db.createPage();
			page.put("isprivate","1");
			// The element list here names bird:server_actions, this package's WebServer, while the
			// bird:edit page type adds the separate bird:server element.
			page.put("alias","bird:server");
			page.put("pagetype","bird:edit");
			page.put("name","admin/bird_server.html");
			page.put("title","Self Service server");
			elements=new Vector();
			elements.addElement("bird:server_actions");
			elements.addElement("bird:core_lang");
			page.put("elements",elements);
			page.put("body",Util.getResourceString(this,"files/server.html"));
			page.save();
			
			page=db.createPage();
			page.put("isprivate","1");
			// This page serves admin/bird_export.zip through the bird:export element, while the
			// page aliased bird:export below is the HTML form that lists only bird:core_lang.
			page.put("alias","bird:export.zip");
			page.put("pagetype","");
			page.put("name","admin/bird_export.zip");
			page.put("title","Self Service Export");
			page.put("elements","bird:export");
			page.put("body","");
			page.save();
			
			page=db.createPage();
			page.put("isprivate","1");
			page.put("alias","bird:import");
			page.put("pagetype","bird:edit");
			page.put("name","admin/bird_import.html");
			page.put("title","Self Service Import");
			elements=new Vector();
			elements.addElement("bird:core_lang");
			elements.addElement("bird:import");
			page.put("elements",elements);
			page.put("body",Util.getResourceString(this,"files/import.html"));
			page.save();
			
			page=db.createPage();
			page.put("isprivate","1");
			page.put("alias","bird:export");
			page.put("pagetype","bird:edit");
			page.put("name","admin/bird_export.html");
			page.put("title","Self Service Export");
			page.put("elements","bird:core_lang");
			page.put("body",Util.getResourceString(this,"files/export.html"));
			page.save();

			// Page types are named records that pages reference through their pagetype field; each
			// one carries its own head, body and element list.
			BirdPageType pageType=db.createPageType();
			pageType.put("isprivate","1");
			pageType.put("name","bird:edit");
			Vector typeElements=new Vector();
			// bird:server is the element registered below with is.meldetix.bird.WebServer.
			typeElements.addElement("bird:server");
			pageType.put("elements",typeElements);
			pageType.put("head",Util.getResourceString(this,"files/edit_head.html"));
			pageType.put("body",Util.getResourceString(this,"files/edit_pagetype.html"));
			pageType.save();

			pageType=db.createPageType();
			pageType.put("isprivate","1");
			pageType.put("name","bird:index");
			pageType.put("head", "");
			typeElements=new Vector();
			typeElements.addElement("bird:frame");
			pageType.put("elements", typeElements);
			pageType.put("body",Util.getResourceString(this,"files/edit_frameset.html"));
			// head was already set above; this later value is the one that gets saved.
			pageType.put("head",Util.getResourceString(this,"files/edit_frameset_head.html"));
			pageType.save();

			pageType=db.createPageType();
			pageType.put("isprivate","1");
			// Page type for the bird:menu page above; its elements are language and user, while
			// the page itself adds the bird:menu element.
			pageType.put("name","bird:menu");
			typeElements=new Vector();
			typeElements.addElement("bird:core_lang");
			typeElements.addElement("bird:user");
			pageType.put("elements", typeElements);
			pageType.put("body",Util.getResourceString(this,"files/menu_body.html"));
			pageType.put("head",Util.getResourceString(this,"files/menu_head.html"));
			pageType.save();

			pageType=db.createPageType();
			pageType.put("isprivate","1");
			pageType.put("name","bird:login");
			pageType.put("elements","bird:core_lang");
			pageType.put("head",Util.getResourceString(this,"files/login_head.html"));
			pageType.put("body",Util.getResourceString(this,"files/login_body.html"));
			pageType.save();

			pageType=db.createPageType();
			pageType.put("isprivate","1");
			pageType.put("name","bird:header");
			typeElements=new Vector();
			typeElements.addElement("bird:core_lang");
			typeElements.addElement("bird:user");
			pageType.put("elements",typeElements);
			pageType.put("head",Util.getResourceString(this,"files/header_head.html"));
			pageType.put("body",Util.getResourceString(this,"files/header_body.html"));
			pageType.save();

			// Each element maps a name used in the element lists above to a class; the names come
			// from Class.getName, so renaming a class still yields the right classname.
			BirdElement element=db.createElement();
			element.put("isprivate","1");
			element.put("name","bird:menu");
			element.put("classname",WebMenu.class.getName());
			element.save();

			element=db.createElement();
			element.put("isprivate","1");
			element.put("name","bird:frame");
			element.put("classname",WebFrame.class.getName());
			element.save();

			element=db.createElement();
			element.put("isprivate","1");
			element.put("name","bird:componentlist");
			element.put("classname",WebComponentList.class.getName());
			element.save();

			element=db.createElement();
			element.put("isprivate","1");
			element.put("name","bird:component");
			element.put("classname",WebComponent.class.getName());
			element.save();

			element=db.createElement();
			element.put("isprivate","1");
			element.put("name","bird:user");
			element.put("classname",WebUser.class.getName());
			element.save();

			element=db.createElement();
			element.put("isprivate","1");
			element.put("name","bird:server_actions");
			element.put("classname", WebServer.class.getName());
			element.save();

			element=db.createElement();
			element.put("isprivate","1");
			element.put("name","bird:core_lang");
			element.put("classname", WebLang.class.getName());
			element.save();

			// This is the WebServer class from is.meldetix.bird, not the WebServer of this package
			// used for bird:server_actions above.
			element=db.createElement();
			element.put("isprivate","1");
			element.put("name","bird:server");
			element.put("classname", is.meldetix.bird.WebServer.class.getName());
			element.save();

			element=db.createElement();
			element.put("isprivate","1");
			element.put("name","bird:export");
			element.put("classname", WebExport.class.getName());
			element.save();

			element=db.createElement();
			element.put("isprivate","1");
			element.put("name","bird:import");
			element.put("classname", WebImport.class.getName());
			element.save();

			element=db.createElement();
			element.put("isprivate","1");
			element.put("name","bird:menulist");
			element.put("classname", WebMenuList.class.getName());
			element.save();

			element=db.createElement();
			element.put("isprivate","1");
			element.put("name","bird:menuedit");
			element.put("classname", WebMenuEdit.class.getName());
			element.save();

			element=db.createElement();
			element.put("isprivate","1");
			element.put("name","bird:xmlmenu");
			element.put("classname", WebXmlMenu.class.getName());
			element.save();

			element=db.createElement();
			element.put("isprivate","1");
			element.put("name","bird:webstatus");
			element.put("classname", WebStatus.class.getName());
			element.save();

			// Saved under the name that the bird:menu page's templates field refers to, with type
			// CUSTOM.
			BirdTemplate template=db.createTemplate();
			template.put("name","bird:menu_templates");
			template.put("type","CUSTOM");
			template.put("isprivate","1");
			template.put("body",Util.getResourceString(this,"files/menu_templates.html"));
			template.save();

			// Static files are stored through BirdUtil from resources of this component; the two
			// calendar files take the extra argument "cal", as do the calendar images below.
			BirdUtil.insertFile(this,db,"bird.js");
			BirdUtil.insertFile(this,db,"blank.html");
			BirdUtil.insertFile(this,db,"gas.css");
			BirdUtil.insertFile(this,db,"gas-ie.css");
			BirdUtil.insertFile(this,db,"gas_login.css");
			BirdUtil.insertFile(this,db,"gas_header.css");
			BirdUtil.insertFile(this,db,"dhtmlxtree.css");
			BirdUtil.insertFile(this,db,"dhtmlxtree.js");
			BirdUtil.insertFile(this,db,"dhtmlxcommon.js");
			BirdUtil.insertFile(this,db,"dhtmlxcalendar.css","cal");
			BirdUtil.insertFile(this,db,"dhtmlxcalendar.js","cal");
			BirdUtil.insertFile(this,db,"dhtmlxmenu.js");
			BirdUtil.insertFile(this,db,"dhtmlxmenu.css");
			BirdUtil.insertFile(this,db,"treemenu.xml");
			BirdUtil.insertFile(this,db,"modalbox.js");
			BirdUtil.insertFile(this,db,"modalbox.css");

			/**
			 * Bootstrap
			 */
			BirdUtil.insertFile(this,db,"bird5.css",null,"css/");
			BirdUtil.insertFile(this,db,"bootstrap.min.css",null,"css/");
			BirdUtil.insertFile(this,db,"font-awesome.min.css",null,"css/");
			BirdUtil.insertFile(this,db,"FontAwesome.otf",null,"css/");
			BirdUtil.insertFile(this,db,"fontawesome-webfont.eot",null,"css/");
			BirdUtil.insertFile(this,db,"fontawesome-webfont.svg",null,"css/");
			BirdUtil.insertFile(this,db,"fontawesome-webfont.ttf",null,"css/");
			BirdUtil.insertFile(this,db,"fontawesome-webfont.woff",null,"css/");

			// Each name gets ".js" appended and is stored with the prefix scripts/; for example,
			// "jquery.min" becomes jquery.min.js.
			String[] scriptList={"bird5","bootstrap.min","builder","controls","dragdrop","sorttable","autocomplete","effects","jquery.min","prototype","scriptaculous","slider","sound"};
			for(String script:scriptList)
			{
				BirdUtil.insertFile(this,db,script+".js",null,"scripts/");
			}

			String[] imageList={"glyphicons-halflings.png","glyphicons-halflings-white.png"};
			for(String image:imageList)
			{
				// The image name is the file name up to its last dot; for example,
				// glyphicons-halflings-white.png gives glyphicons-halflings-white. An entry
				// without a dot would make substring throw, because lastIndexOf returns -1.
				String name=image.substring(0, image.lastIndexOf('.'));
				BirdUtil.insertImage(this,db,name,image);
			}
			/**
			 * End of Bootstrap
			 */

			String[] menuimages= {"blank.gif","iconGraph.gif","leaf.gif","minus3.gif","plus.gif",
				 								   "folderClosed.gif","iconSound.gif","line1.gif","minus4.gif","radio_off.gif",
												   "folderOpen.gif","iconText.gif","line2.gif","minus5.gif","radio_on.gif",
												   "iconCheckAll.gif","iconTexts.gif","line3.gif","minus.gif","safe_close.gif",
												   "iconCheckDis.gif","iconUncheckAll.gif","line4.gif","plus2.gif","safe_open.gif",
												   "iconChecked.gif","iconUncheckDis.gif","line.gif","plus3.gif",
												   "iconCheckGray.gif","iconWrite1.gif","lock.gif","plus4.gif","iconFlag.gif","iconWrite2.gif",
												   "minus2.gif","plus5.gif","licence.gif","database.gif","pages.gif","package.gif","lists.gif","files.gif",
												   "folder_edit.png","folder_add.png","folder_delete.png","layout_content.gif"};

			// Menu tree images go through insertImageX with a null second argument; the calendar
			// images below pass "cal" instead.
			for(int i=0;i<menuimages.length;i++)	
			{
				BirdUtil.insertImageX(this,db,menuimages[i],null);
			}

			String[] calimages= {"arrow_left.gif","arrow_left_hover.gif","arrow_right.gif","arrow_right_hover.gif","bg_days.gif","bg_main.gif"};

			for(int i=0;i<calimages.length;i++)	
			{
				BirdUtil.insertImageX(this,db,calimages[i],"cal");
			}

	        	BirdUtil.insertImages(this,db);
			// Stored under the name "spinner" from the file spinner.gif, as with the Bootstrap
			// images above.
			BirdUtil.insertImage(this,db,"spinner","spinner.gif");
			// Labels come from the lang bundle loaded by start. A missing key throws
			// MissingResourceException, which is not caught here because the catch only handles
			// IOException. The fourth argument is the key that uninstall passes to deleteMenu.
			BirdUtil.insertMenu(db,"administrator",lang.getString("menu.components"),"bird:components","bird_componentlist.html","package.gif");
			BirdUtil.insertMenu(db,"administrator",lang.getString("menu.server"),"bird:server","bird_server.html","");
			BirdUtil.insertMenu(db,"administrator",lang.getString("menu.menu"),"bird:menu","bird_menulist.html","");
			BirdUtil.insertMenu(db,"administrator",lang.getString("menu.import"),"bird:import","bird_import.html","");
			BirdUtil.insertMenu(db,"administrator",lang.getString("menu.export"),"bird:export","bird_export.html","");

		}
		catch(IOException ioe)			{throw new BirdException(ioe);}
	}

    /** {@inheritDoc} */
	@Override
	public final void uninstall(BirdSession context) throws BirdException
	{
		// uninstall does not call start, so it does not depend on lang; everything is deleted by
		// the alias and name strings, and menu keys are deleted too.
		BirdDatabase dc=context.getDatabase();
		BirdUtil.deletePage(dc, "bird:start");
		BirdUtil.deletePage(dc, "bird:componentlist");
		BirdUtil.deletePage(dc, "bird:component");
		BirdUtil.deletePage(dc, "bird:menu");
		BirdUtil.deletePage(dc, "bird:edit_index");
		BirdUtil.deletePage(dc, "bird:login");
		BirdUtil.deletePage(dc, "bird:login_error");
		BirdUtil.deletePage(dc, "bird:server_actions");
		BirdUtil.deletePage(dc, "bird:server");
		BirdUtil.deletePage(dc, "bird:export");
		BirdUtil.deletePage(dc, "bird:import");
		BirdUtil.deletePage(dc, "bird:menulist");
		BirdUtil.deletePage(dc, "bird:menuedit");
		BirdUtil.deletePage(dc, "bird:export.zip");
		BirdUtil.deletePage(dc, "bird:header");
		BirdUtil.deletePage(dc, "bird:webxml");
		BirdUtil.deletePage(dc, "bird:status");
		// Page types and elements are removed after the pages that name them.
		BirdUtil.deletePageType(dc, "bird:edit");
		BirdUtil.deletePageType(dc, "bird:index");
		BirdUtil.deletePageType(dc, "bird:menu");
		BirdUtil.deletePageType(dc, "bird:login");
		BirdUtil.deletePageType(dc, "bird:header");
		BirdUtil.deleteElement(dc, "bird:menu");
		BirdUtil.deleteElement(dc, "bird:frame");
		BirdUtil.deleteElement(dc, "bird:componentlist");
		BirdUtil.deleteElement(dc, "bird:component");
		BirdUtil.deleteElement(dc, "bird:user");
		BirdUtil.deleteElement(dc, "bird:core_lang");
		BirdUtil.deleteElement(dc, "bird:export");
		BirdUtil.deleteElement(dc, "bird:import");
		BirdUtil.deleteElement(dc, "bird:server_actions");
		BirdUtil.deleteElement(dc, "bird:server");
		BirdUtil.deleteElement(dc, "bird:menulist");
		BirdUtil.deleteElement(dc, "bird:menuedit");
		BirdUtil.deleteElement(dc, "bird:xmlmenu");
		BirdUtil.deleteElement(dc, "bird:webstatus");
		// Removed by the same name the bird:menu page refers to in its templates field.
		BirdUtil.deleteTemplate(dc, "bird:menu_templates");
		BirdUtil.deleteFile(dc, "bird/foldernav");
		BirdUtil.deleteFile(dc, "bird/bird");
		BirdUtil.deleteFile(dc, "bird/popupmenu");
		BirdUtil.deleteFile(dc, "bird/popcalendar");
		BirdUtil.deleteFile(dc, "bird/blank");
        	// Takes this component, just as insertImages does in install.
        	BirdUtil.deleteImages(this,dc);
		// Menu entries are removed by the keys given as the fourth argument of insertMenu in
		// install.
		BirdUtil.deleteMenu(dc,"bird:components");
		BirdUtil.deleteMenu(dc,"bird:server");
		BirdUtil.deleteMenu(dc,"bird:menu");
		BirdUtil.deleteMenu(dc,"bird:import");
		BirdUtil.deleteMenu(dc,"bird:export");

	}
}
