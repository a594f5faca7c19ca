<%@ page contentType="text/html;charset=UTF-8" import="draledex.frame.na.script.ScriptWriter" %>
<html>
<head><title>ScriptWriter example</title></head>
<body>
<p id="message">The script hello.js has not run.</p>
<%-- PROD: a loader tag with a one-time key, served by ScriptLoader; DEV: the script inline. --%>
<%= ScriptWriter.writeScript(request, "hello.js") %>
</body>
</html>
