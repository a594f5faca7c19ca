/*
 * Serves a fixed client-side JavaScript library as the body of a response. performTask appends the
 * script one line at a time to a local StringBuffer and then writes the whole text to the response
 * output stream in a single call. The script defines an XMLHTTPControl object. A page sets its url
 * and optional contentType, queues name/value pairs with addParameter, and then calls loadXML or
 * loadText. Those send one synchronous POST and reset the object afterwards. The Java class keeps
 * no state, so every call rebuilds the same text.
 */
package draledex.frame.na.script;

import java.io.IOException;

import draledex.frame.na.AbstractTask;
import draledex.frame.na.route.AppContext;

public class BaseScript extends AbstractTask {
	private static final long serialVersionUID = -718535195957244081L;

	/**
	 * The script is turned into bytes with String.getBytes() and no charset argument, so the bytes
	 * follow the JVM default charset. This method sets no Content-Type header.
	 */
	public void performTask(AppContext appContext) {
    // Each appended line is padded with trailing blanks and ends in \n, so the sent script has one
    // JavaScript line per append. The browser treats the padding as whitespace.
    StringBuffer sb = new StringBuffer();
    
    
    // This header is a JavaScript block comment, so the client parses nothing from it.
    sb.append("/******************************************************************************                                 \n");
    sb.append("                                                                                                                \n");
    sb.append("\t\t\tJavascript Connection Tool using XML components.                                                       \n");
    sb.append("                                                                                                                \n");
    sb.append("\t\t\t\t author : jdoe                                                                                   \n");
    sb.append("\t\t\t\tversion\t: 1.2                                                                                      \n");
    sb.append("\t\t    create date : 2004.07.22,jdoe                                                                        \n");
    sb.append("\t\t    update date : 2005.07.18,jdoe                                                                        \n");
    sb.append("\t\t    update date : 2005.10.28,jdoe                                                                        \n");
    sb.append("\t\t    update date : 2006.07.03,jdoe                                                                        \n");
    sb.append("\t\t\t\tlicense\t: jdoe.                                                                                  \n");
    sb.append("\t\t\t\t                                                                                                   \n");
    sb.append("   - APPLICATED KNOWLEDGES, All right reserved with jdoe. -                                                   \n");
    sb.append("                                                                                                                \n");
    sb.append("******************************************************************************/                                 \n");
    // The constructor sets the three fields that the other methods read. parameters holds {name,
    // value} objects in send order. url starts empty, which makes beforeCheck refuse to send.
    // contentType starts empty, which makes the load methods fall back to form encoding.
    sb.append("function XMLHTTPControl()                                                                                       \n");
    sb.append("{                                                                                                               \n");
    sb.append("\tthis.version = 1.20;                                                                                           \n");
    sb.append("\tthis.parameters = new Array();                                                                                 \n");
    sb.append("\tthis.url = '';                                                                                                 \n");
    sb.append("\tthis.contentType = '';                                                                                         \n");
    sb.append("}                                                                                                               \n");
    sb.append("// prefix for Microsoft IE's XML ActiveXOjbects.                                                                \n");
    sb.append("// detect the MSXML version that is usable on client machine.                                                   \n");
    sb.append("// from webfx.                                                                                                  \n");
    // Tries the prefixes in the listed order and returns the first one for which both an XmlHttp
    // object and a DOMDocument object can be created. If either creation throws, the catch moves
    // on to the next prefix. If all three fail, it throws an Error. The probe objects are thrown
    // away. getXmlHttp and getXmlDom each call this again, so the probing is repeated every time
    // an object is created. ActiveXObject exists only in Internet Explorer, so in other browsers
    // every attempt throws.
    sb.append("XMLHTTPControl.prototype.getPrefix = function()                                                                 \n");
    sb.append("{                                                                                                               \n");
    sb.append("   var prefixes = ['MSXML2','MSXML','Microsoft'];                                                               \n");
    sb.append("   // prefixes = prefixes.reverse();                                                                            \n");
    sb.append("   var o, o2;                                                                                                   \n");
    sb.append("   for (var i = 0; i < prefixes.length; i++)                                                                    \n");
    sb.append("   {                                                                                                            \n");
    sb.append("      try // try to create the objects                                                                          \n");
    sb.append("      {                                                                                                         \n");
    sb.append("         o = new ActiveXObject(prefixes[i] + '.XmlHttp');                                                       \n");
    sb.append("         // o2 = new ActiveXObject(prefixes[i] + '.XmlDom');                                                    \n");
    sb.append("         o2 = new ActiveXObject(prefixes[i] + '.DOMDocument');                                                  \n");
    sb.append("         return prefixes[i];                                                                                    \n");
    sb.append("      }                                                                                                         \n");
    sb.append("      catch (ex) {};                                                                                            \n");
    sb.append("   }                                                                                                            \n");
    sb.append("   throw new Error('XML Parser.');                                                                              \n");
    sb.append("};                                                                                                              \n");
    sb.append("// XmlHttp factory - from webfx.                                                                                \n");
    // Any failure, whether from getPrefix or from the creation itself, is caught and shown as an
    // alert. In that case the function returns undefined.
    sb.append("XMLHTTPControl.prototype.getXmlHttp = function()                                                                \n");
    sb.append("{                                                                                                               \n");
    sb.append("\ttry{ return new ActiveXObject(this.getPrefix() + '.XmlHttp'); }                                                \n");
    sb.append("\tcatch (ex) { alert('cannot create XMLHTTP'); }                                                                 \n");
    sb.append("};                                                                                                              \n");
    sb.append("// XmlDocument factory - from webfx.                                                                            \n");
    // There is no try here, so the Error from getPrefix reaches the caller of getXmlDom.
    sb.append("XMLHTTPControl.prototype.getXmlDom = function()                                                                 \n");
    sb.append("{                                                                                                               \n");
    sb.append("\treturn new ActiveXObject(this.getPrefix() + '.DOMDocument');                                                   \n");
    sb.append("};                                                                                                              \n");
    // Resets the same three fields as the constructor. loadXML, loadText and loadXMLFile call it,
    // so one control object can be reused without parameters or a url left over from the previous
    // request.
    sb.append("XMLHTTPControl.prototype.clear = function()                                                                     \n");
    sb.append("{                                                                                                               \n");
    sb.append("\tthis.parameters = new Array();                                                                                 \n");
    sb.append("\tthis.url = '';                                                                                                 \n");
    sb.append("\tthis.contentType = '';                                                                                         \n");
    sb.append("}                                                                                                               \n");
    sb.append("/* ========================================================================= */                                 \n");     
    sb.append("// from here, modified by jdoe. 2005.10.28                                                                    \n");
    sb.append("// from here, modified by jdoe. 2006.07.03                                                                    \n");
    sb.append("/* ========================================================================= */                                 \n");
    sb.append("                                                                                                                \n");
    // Appends at index length, so parameters are sent in the order they were added and repeated
    // names are kept. For example, adding ('id','1') and then ('id','2') sends "id=1&id=2".
    sb.append("XMLHTTPControl.prototype.addParameter = function(p_name, p_value)                                               \n");
    sb.append("{                                                                                                               \n");
    sb.append("\tvar o = new Object();                                                                                          \n");
    sb.append("\to.name = p_name;                                                                                               \n");
    sb.append("\to.value = p_value;                                                                                             \n");
    sb.append("\tthis.parameters[this.parameters.length] = o;                                                                   \n");
    sb.append("}                                                                                                               \n");
    sb.append("                                                                                                                \n");
    // Removes every entry whose name matches. The == comparison is loose, so the number 5 matches
    // the string '5'.
    sb.append("XMLHTTPControl.prototype.removeParameter = function(p_name)                                                     \n");
    sb.append("{                                                                                                               \n");
    sb.append("\tvar o;                                                                                                         \n");
    // The loop runs from the end because splice shifts later items one place left. Going backwards
    // means removing index i never skips the item that moves into i. Going forwards, two adjacent
    // matches would leave the second one in place.
    sb.append("\tfor(var i = (this.parameters.length - 1); i >= 0; i--)                                                         \n");
    sb.append("\t{                                                                                                              \n");
    sb.append("\t\to = this.parameters[i];                                                                                    \n");
    sb.append("\t\tif(o.name == p_name) this.parameters.splice(i,1);                                                          \n");
    sb.append("\t}                                                                                                              \n");
    sb.append("}                                                                                                               \n");
    // Joins the pairs as name=value separated by '&'. Names go out as they are and values go
    // through encodeURIComponent. For example, ('a','x y') then ('b','1+2') gives
    // "a=x%20y&b=1%2B2". No parameters gives an empty body.
    sb.append("XMLHTTPControl.prototype.convertParameters = function()                                                         \n");
    sb.append("{                                                                                                               \n");
    sb.append("\tvar parameters = '';                                                                                           \n");
    sb.append("\tfor(var i = 0; i < this.parameters.length;i++)                                                                 \n");
    sb.append("\t{                                                                                                              \n");
    sb.append("\t\tif(i != 0) parameters += '&';                                                                              \n");
    sb.append("\t\tparameters += this.parameters[i].name + '=' + encodeURIComponent(this.parameters[i].value);                \n");
    sb.append("\t}                                                                                                              \n");
    sb.append("\treturn parameters;                                                                                             \n");
    sb.append("}                                                                                                               \n");
    // !this.url is true for '', null and undefined, so the empty url left by the constructor or by
    // clear stops the request with an alert. The load methods then return undefined.
    sb.append("XMLHTTPControl.prototype.beforeCheck = function()                                                               \n");
    sb.append("{                                                                                                               \n");
    sb.append("\tif(!this.url) { alert('no url'); return false;}                                                                \n");
    sb.append("\treturn true;                                                                                                   \n");
    sb.append("}                                                                                                               \n");
    // Order of steps: check the url, pick the content type, open a synchronous POST, set the
    // header, send the encoded parameters, and create a DOM with async=false. Then clear the
    // object and parse the trimmed response. It returns the DOM when parsing succeeds and false
    // otherwise. clear runs after send and before parsing, so the queued parameters are dropped
    // whether or not the response parses.
    sb.append("XMLHTTPControl.prototype.loadXML = function ()                                                                  \n");
    sb.append("{                                                                                                               \n");
    sb.append("\tif(!this.beforeCheck()) return;                                                                                \n");
    // An empty contentType falls back to form encoding with UTF-8, which is the format
    // convertParameters builds. A caller that sets another type still gets a form-encoded body.
    sb.append("\tvar contentType = (this.contentType)?this.contentType:'application/x-www-form-urlencoded; charset=UTF-8';      \n");
    sb.append("\tvar xhttp = this.getXmlHttp();                                                                                 \n");
    // The third argument, false, makes send block until the response has arrived, so responseText
    // can be read right after it without a callback.
    sb.append("    xhttp.open('POST', this.url, false);                                                                        \n");
    sb.append("    xhttp.setRequestHeader('Content-Type',contentType);                                                         \n");
    sb.append("    xhttp.send(this.convertParameters());                                                                       \n");
    sb.append("\tvar res_XMLDOM = this.getXmlDom();                                                                             \n");
    sb.append("    res_XMLDOM.async=false;                                                                                     \n");
    sb.append("    this.clear();                                                                                               \n");
    // The Java literal doubles each backslash, so the sent script contains the regex /^\s*|\s*$/g.
    // It strips whitespace at both ends: for example, "  <a/>\n" becomes "<a/>". Without the trim,
    // whitespace before an XML declaration would make loadXML fail.
    sb.append("    if(res_XMLDOM.loadXML(xhttp.responseText.replace(/^\\s*|\\s*$/g,''))) return res_XMLDOM;                    \n");
    sb.append("    else { alert('not correct xml data'); return false;}                                                        \n");
    sb.append("};                                                                                                              \n");
    // Follows the same request steps as loadXML but skips the DOM. It returns the trimmed response
    // text, so an empty response gives ''.
    sb.append("XMLHTTPControl.prototype.loadText = function ()                                                                 \n");
    sb.append("{                                                                                                               \n");
    sb.append("\tif(!this.beforeCheck()) return;                                                                                \n");
    sb.append("\tvar contentType = (this.contentType)?this.contentType:'application/x-www-form-urlencoded; charset=UTF-8';      \n");
    sb.append("\tvar xhttp = this.getXmlHttp();                                                                                 \n");
    sb.append("    xhttp.open('POST', this.url, false);                                                                        \n");
    sb.append("    xhttp.setRequestHeader('Content-Type',contentType);                                                         \n");
    sb.append("    xhttp.send(this.convertParameters());                                                                       \n");
    // Clearing after send and before reading the response means the next request on this object
    // starts with no parameters and no url.
    sb.append("    this.clear();                                                                                               \n");
    sb.append("    return xhttp.responseText.replace(/^\\s*|\\s*$/g,'');                                                       \n");
    sb.append("};                                                                                                              \n");
    sb.append("/* return a XMLDOM for the simple URL without http request parameter. */                                        \n");
    // Calls clear first, so any url and parameters already queued are discarded and never sent.
    // The document is fetched by the DOM's own load on the given URL. Because async=false, load
    // returns only after the fetch and parse finish, giving the DOM on success and false
    // otherwise.
    sb.append("XMLHTTPControl.prototype.loadXMLFile = function(p_xml_url)                                                      \n");
    sb.append("{                                                                                                               \n");
    sb.append("\tthis.clear();                                                                                                  \n");
    sb.append("\tvar res_XMLDOM = this.getXmlDom();                                                                             \n");
    sb.append("\tres_XMLDOM.async=false;\t                                                                                       \n");
    sb.append("\tif(res_XMLDOM.load(p_xml_url))\treturn res_XMLDOM;                                                             \n");
    sb.append("\telse { alert('not correct xml data'); return false;}                                                           \n");
    sb.append("};                                                                                                              \n");
    sb.append("/* ========================================================================= */                                 \n");
    try {
			// The text goes out in one write. An IOException is only printed, so the caller sees
			// no failure and may be left with a partial body.
			appContext.getResponse().getOutputStream().write(sb.toString().getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
