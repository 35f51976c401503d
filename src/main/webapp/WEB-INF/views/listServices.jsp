<%@ page session="false" contentType="text/html; charset=UTF-8" import="java.util.*, org.apache.axis2.context.ConfigurationContext, org.apache.axis2.description.*" %>
<%-- The page that Axis2's AxisServlet shows for /services/listServices --%>
<html>
<head><title>Services</title></head>
<body>
<% for( AxisService service : ( (ConfigurationContext)request.getAttribute( "configContext" ) ).getAxisConfiguration().getServices().values() ) { %>
<h2><%= service.getName() %></h2>
<ul>
<% for( Iterator it = service.getOperations(); it.hasNext(); ) { %>
<li><%= ( (AxisOperation)it.next() ).getName().getLocalPart() %></li>
<% } %>
</ul>
<% } %>
</body>
</html>
