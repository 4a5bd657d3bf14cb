/*
 * Serves an HTML page that lists every file under the requested resource's directory whose name
 * does not start with a dot, showing each as a thumbnail image or an icon span. doGet checks
 * authentication and writes the page head and wrapper div through one buffered writer. It then
 * hands that writer to a FileFilter whose accept method recurses into subdirectories and writes
 * markup as a side effect instead of selecting files. When the poll parameter is "1", a script
 * schedules polling with the resource id, the file timestamp and a load factor.
 */
package com.nortetix.supercontainer.web;

import com.nortetix.supercontainer.model.PollingLoadBalancer;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.awt.Dimension;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.Writer;

/**
 * Renders an HTML page showing a preview image or an icon for each file in the resource directory,
 * walking subdirectories recursively.
 */
public class List extends HttpServlet {
  /**
   * POST requests are accepted and answered with no body.
   */
  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

  }

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    //Ensure this is set before retrieving the writer.
    response.setContentType("text/html; charset=\"UTF-8\"");
    // The request encoding only affects parameters read after it is set, so it comes before any
    // getParameter call below.
    request.setCharacterEncoding("UTF-8");

    // The model is read from a request attribute keyed by JSPModel's class name, so an earlier
    // step in handling must have stored it there.
    JSPModel model = (JSPModel) request.getAttribute(JSPModel.class.getName());
    // A session already flagged as authenticated skips the per-request check. Otherwise the page
    // is written only if authenticateRequest returns a tier other than NOAUTH, and when neither
    // holds nothing is written here.
    if (request.getSession().getAttribute("authenticated") == Boolean.TRUE ||
        !model.authenticateRequest(request, response).equals(AuthenticationTier.NOAUTH)) {
      
      //Use a buffered writer for better performance
      Writer out = new BufferedWriter(response.getWriter());
      
      out.write("<html>\n");
      out.write("<head><title>");
      out.write(model.getTitle());
      out.write("</title>\n");
      out.write("	<link rel=\"stylesheet\" type=\"text/css\" href=\"");
      out.write(model.urlForResource("supercontainer.css"));
      out.write("\" media=\"all\">\n");
      out.write("	<link rel=\"stylesheet\" type=\"text/css\" href=\"");
      out.write(model.urlForResource("custom.css"));
      out.write("\" media=\"all\">\n");
      out.write("</head>\n");
      out.write("<body class=\"");
      out.write(model.getCssClassForBody("Custom"));
      out.write("\">\n");
      out.write("<div id=\"wrapper\" class=\"");
      out.write(model.cssClassForWrapperDiv());
      out.write("\">\n");

      // Only the resource directory is walked. When it is null, the wrapper div is closed with
      // nothing inside.
      File dirToList = model.getResource().getResourceDir();
      if (dirToList != null) {
        // The decodedPath attribute becomes the prefix of every file path, so b.jpg inside
        // subdirectory a is passed on as decodedPath + "/a/b.jpg".
        ResourceListingFilter filter = new ResourceListingFilter(
            request, 
            response, 
            out,
            (String) request.getAttribute("decodedPath")
        );
        // The returned array is ignored because accept always returns false. listFiles serves only
        // to visit each entry and write its HTML, in whatever order listFiles yields them.
        dirToList.listFiles(filter);
        
      }      
      out.write("</div>\n");
      
      // Polling is added only for the exact value "1". Any other value, or no value, leaves the
      // page without scripts.
      boolean pollingIsEnabled = "1".equals(request.getParameter("poll"));
      if (pollingIsEnabled) {
        out.write("<script type=\"text/javascript\" src=\"/SuperContainer/poll.js\"></script>\n");
        out.write("<script type=\"text/javascript\">\n");
        out.write("schedulePoll('"); out.write(model.escapeJavaScript(model.getResource().getResourceId())); out.write("', ");
        // The second script argument is the file's last-modified time in milliseconds, quoted as a
        // JavaScript string, or the unquoted number 0 when the resource has no file.
        if (model.getResource().getResourceFile() != null)
          out.write("'" + model.getResource().getResourceFile().lastModified() + "'");
        else
          out.write("0");
        out.write(", ");
        out.write(PollingLoadBalancer.getInstance().adjustedLoadFactor());
        out.write(");\n");
        out.write("</script>\n");
      }
      out.write("</body>\n");
      out.write("</html>");
      // Closing the buffered writer flushes the buffered markup into the response writer.
      out.close();
    }
  }
    
  /**
   * An inner class, so appendHtml can call the enclosing servlet's getServletContext.
   */
  private class ResourceListingFilter implements FileFilter {
    private final HttpServletRequest request;
    private final HttpServletResponse response;
    private final Writer out;
    private String relativePath;
    
    public ResourceListingFilter(HttpServletRequest request, HttpServletResponse response, Writer out, String relativePath) {
      this.request = request;
      this.response = response;
      this.out = out;
      this.relativePath = relativePath;
    }
    
    @Override
    public boolean accept(File eachFile) {
      // Directories are never written themselves. A new filter, with the directory name appended
      // to the path, walks their entries depth first. The dot-name test applies only to files, so
      // directories whose names start with a dot are still walked.
      if (eachFile.isDirectory())
        eachFile.listFiles(new ResourceListingFilter(request, response, out, relativePath + "/" + eachFile.getName()));
      else if (!eachFile.getName().startsWith(".")) {
        try {
          appendHtml(relativePath + "/" + eachFile.getName());
        } catch (IOException e) {
          // The RuntimeException ends the listing and propagates out of listFiles and doGet.
          throw new RuntimeException(e); //FileFilter.accept cannot throw IOException.
        }
      }
      // Returning false keeps every entry out of the array listFiles builds, since its markup has
      // already been written.
      return false;
    }

    /** Writes the preview or icon of one file, given by its own path below the files root. */
    private void appendHtml(String filePath) throws IOException {
      // A fresh model is built for each file from its relative path, so preview detection,
      // thumbnail URL and CSS class all refer to that file rather than to the listed resource.
      JSPModel model = new JSPModel(getServletContext(), request, response, filePath);
      if (model.hasPreview()) {
        out.write("<img id=\"preview\" src=\"");
        out.write(model.getVariableThumbUrlWithFilename());
        out.write("\" alt=\"");
        // The file name goes through model.encode for both the alt and title attributes.
        out.write(model.encode(model.getResource().getResourceFile().getName()));
        out.write("\" title=\"");
        out.write(model.encode(model.getResource().getResourceFile().getName()));
        out.write("\"");
        
        String resolution = request.getParameter("resolution");
        // Width and height attributes are written only when a resolution parameter is present,
        // whatever its value, and the model returns a display size.
        if (resolution != null) {
          Dimension d = model.getDisplayDimension();
          // null when the image cannot be read, e.g. an empty file
          if (d != null) {
            out.write(" width=\"");
            out.write(String.valueOf(d.width));
            out.write("\"");
            out.write(" height=\"");
            out.write(String.valueOf(d.height));
            out.write("\"");
          }
        }
        out.write(" />\n");out.write("	");
      } else {
        // A file without a preview gets an empty span whose CSS class, chosen by the model from
        // the resource name, supplies the icon.
        out.write("<span id=\"icon\" class=\"");
        out.write(model.getCssClassForResourceName());
        out.write("\">&nbsp;</span>");
      }
    }
  }
}
