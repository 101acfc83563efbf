<html>
<head><title>Banned</title></head>
<body>
<p>Too many requests from your address. Please try again later.
</body>
</html>
