<html>
<head><title>Traffic Filter</title></head>
<body>
<p>This page is guarded by the traffic filter.
<p><a href="bans.jsp">Banned addresses</a>
</body>
</html>
