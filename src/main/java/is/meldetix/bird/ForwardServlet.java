/*
 * Forwards GET requests to the servlet registered as BirdServlet, after setting the request
 * attribute bird.pagename to secure.html.
 */
package is.meldetix.bird;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Forwards requests to the servlet named "BirdServlet"
 * with the page name set to the secure page.
 */
public final class ForwardServlet extends HttpServlet {

    private RequestDispatcher bird_servlet;

    public final void init(ServletConfig config) throws ServletException {
        ServletContext sc = config.getServletContext();
        // Looked up once at init and reused for every request; the servlet API returns null here
        // if no servlet has that name.
        bird_servlet = sc.getNamedDispatcher("BirdServlet");
    }

    public final void doGet(HttpServletRequest req, HttpServletResponse res)
        throws ServletException, IOException {

        // The url parameter is only logged; it does not affect where the request goes.
        String url = req.getParameter("url");
        System.out.println("forward:user="    + req.getRemoteUser());
        System.out.println("forward:redirect="+ url);

        // Set before forwarding so BirdServlet can read the page name from the same request.
        req.setAttribute("bird.pagename", "secure.html");
        bird_servlet.forward(req,res);
    }
}
