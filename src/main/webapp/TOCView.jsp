<%@ page contentType="text/html; charset=UTF-8" import="java.util.*, us.quadenia.web.WebServlet, us.quadenia.xml.namespaces.SimpleMetadata" %>
<%
	Vector path = (Vector)request.getAttribute( "path" );
	java.util.List list = (java.util.List)request.getAttribute( "list" );
	String title = ( (SimpleMetadata)path.lastElement() ).getTitle();
%>
<html>
<head><title><%= title %></title></head>
<body>
<h1>
<% for( Object item : path ) { SimpleMetadata meta = (SimpleMetadata)item; %>
/ <a href="<%= meta.getUrl() %>"><%= meta.getTitle() %></a>
<% } %>
</h1>
<table>
<tr><th>Title</th><th>Format</th><th>Size</th><th>Last modified</th></tr>
<% for( Object item : list ) { SimpleMetadata meta = (SimpleMetadata)item; %>
<tr><td><a href="<%= meta.getUrl() %>"><%= meta.getTitle() %></a></td><td><%= meta.getFormat() %></td><td><%= meta.getSize() %></td><td><%= WebServlet.formatDate( meta.getLastModified() ) %></td></tr>
<% } %>
</table>
</body>
</html>
