<%@ taglib uri="/WEB-INF/traffic.tld" prefix="traffic" %>
<html>
<head><title>Banned addresses</title></head>
<body>
<h1>Banned addresses</h1>
<traffic:forEachIP>
<p><%= ipAddress %> banned since <%= banTime %>
</traffic:forEachIP>
</body>
</html>
