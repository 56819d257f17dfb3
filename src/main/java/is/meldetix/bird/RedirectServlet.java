/*
 * Answers GET requests with a redirect to the url init parameter read once in init.
 */
package is.meldetix.bird;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class RedirectServlet extends HttpServlet
{

private String url;

public void init(ServletConfig config) throws ServletException
{
  url = config.getInitParameter("url");
}

public final void doGet(HttpServletRequest request,HttpServletResponse response)
  throws ServletException
{
  try
  {
    // An IOException is printed and rethrown as a ServletException carrying only its message.
    response.sendRedirect(url);
  }
  catch (IOException e)
  {
    e.printStackTrace();
    throw new ServletException(e.getMessage());
  }
}

}
