/*
 * Issues and revokes short-lived tokens bound to URL paths, kept in one list shared by all
 * requests under the "urlTokenList" servlet context attribute, which must be set before any
 * request arrives. POST checks Basic credentials, reads a JSON body with a path and a ttl, purges
 * expired entries, then appends a new random UUID token with its expiry and returns it. DELETE
 * checks the same credentials and removes every entry matching a given token. Both handlers turn
 * any RuntimeException into a JSON error body and write the response the same way; the list is
 * touched only while holding its lock.
 */
package com.nortetix.supercontainer.web;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nortetix.supercontainer.model.Configuration;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.UUID;

public class URLTokenServlet extends HttpServlet {
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        JsonObject responseObject = new JsonObject();

        try {
            // verify auth header
            verifySentAuthHeader(request);

            // retrieve JSON from request body
            String jsonString = retrieveJSONString(request);

            // map JSON body to URLTokenPostBody object
            Gson gson = new Gson();
            // Malformed JSON makes Gson throw JsonSyntaxException, a RuntimeException, so it ends
            // up in the error response below.
            URLTokenPostBody urlTokenRequest = gson.fromJson(jsonString, URLTokenPostBody.class);

            // get and verify path
            String requestURL = urlTokenRequest.getPath();
            if (requestURL == null) {
                throw new RuntimeException("A path must be provided");
            }

            // Only absolute paths are accepted, so "/reports/1" passes while "reports/1" is
            // rejected.
            if (!requestURL.startsWith("/")) {
                throw new RuntimeException("The provided path must start with a forward slash");
            }

            // get and verify TTL
            if (urlTokenRequest.getTtl() == null) {
                throw new RuntimeException("A ttl must be provided");
            }
            // The ttl counts seconds: a ttl of 300 requested at 12:00:00 gives an expiry of
            // 12:05:00.
            Long requestTTL = urlTokenRequest.getTtl();

            // create a unique token
            String token = UUID.randomUUID().toString();

            // get current ServletContext
            ServletContext servletContext = getServletContext();

            // get urlTokens ArrayList from ServletContext
            @SuppressWarnings("unchecked")
            ArrayList<URLToken> urlTokens = (ArrayList<URLToken>) servletContext.getAttribute("urlTokenList");

            // The list is shared by every request thread: it is only used while holding its lock.
            synchronized (urlTokens) {
                // clean up any expired tokens left in the ArrayList
                deleteExpiredTokens(urlTokens);
            }

            // calculate token expiration LocalDateTime
            LocalDateTime expDateTime = LocalDateTime.now().plusSeconds(requestTTL);

            // readable token expiration based on server-time
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            // The readable expiry uses the server's local clock and carries no time zone.
            String readableExpDateTime = expDateTime.format(formatter);

            // add new token to ArrayList
            synchronized (urlTokens) {
                // The lock is released between the purge and this add, so each critical section
                // stays short.
                urlTokens.add(new URLToken(requestURL, token, expDateTime));
            }

            // complete response
            responseObject.addProperty("status", "ok");
            responseObject.addProperty("token", token);
            responseObject.addProperty("path", requestURL);
            responseObject.addProperty("tokenExpServerTime", readableExpDateTime);

        } catch (RuntimeException e) {
            responseObject.addProperty("status", "error");
            responseObject.addProperty("msg", e.getMessage());
        }

        // send response
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        // The content type and encoding are set before getWriter, because the writer's charset is
        // fixed when it is obtained.
        PrintWriter writer = response.getWriter();
        writer.print(responseObject);
        writer.flush();
    }

    @Override
    protected void doDelete(HttpServletRequest request, HttpServletResponse response) throws IOException {
        JsonObject responseObject = new JsonObject();

        try {
            // verify auth header
            verifySentAuthHeader(request);

            // retrieve JSON from request body
            String jsonString = retrieveJSONString(request);

            // get JsonObject from request body
            JsonParser jsonParser = new JsonParser();
            // A body that is not a JSON object, including an empty one, makes getAsJsonObject
            // throw and yields an error response.
            JsonObject parsedRequestBody = jsonParser.parse(jsonString).getAsJsonObject();

            // get token needing to be deleted
            JsonElement tokenElement = parsedRequestBody.get("token");
            // A missing field and an explicit JSON null are both treated as absent; a number is
            // turned into its string form by getAsString.
            String tokenToDelete = tokenElement == null || tokenElement.isJsonNull() ? null : tokenElement.getAsString();
            if (tokenToDelete == null) {
                throw new RuntimeException("A token must be provided");
            }

            // get current ServletContext
            ServletContext servletContext = getServletContext();

            // get urlTokens ArrayList from ServletContext
            @SuppressWarnings("unchecked")
            ArrayList<URLToken> urlTokens = (ArrayList<URLToken>) servletContext.getAttribute("urlTokenList");

            // match and remove token
            synchronized (urlTokens) {
                Iterator<URLToken> urlTokenIterator = urlTokens.iterator();
                while (urlTokenIterator.hasNext()) {
                    URLToken urlToken = urlTokenIterator.next();
                    // Every matching entry is removed, not just the first, and the response is
                    // "ok" with the token echoed even if nothing matched.
                    if (urlToken.matchesToken(tokenToDelete)) {
                        urlTokenIterator.remove();
                    }
                }
            }

            // complete response
            responseObject.addProperty("status", "ok");
            responseObject.addProperty("deletedToken", tokenToDelete);

        } catch (RuntimeException e) {
            responseObject.addProperty("status", "error");
            responseObject.addProperty("msg", e.getMessage());
        }

        // send response
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        PrintWriter writer = response.getWriter();
        writer.print(responseObject);
        writer.flush();
    }

    /**
     * Returns normally only when valid credentials are present; every failure is a
     * RuntimeException caught by the calling handler.
     */
    private void verifySentAuthHeader(HttpServletRequest request) {
        // get authorization header contents
        String authHeader = request.getHeader("Authorization");

        if (authHeader == null || !authHeader.startsWith("Basic ")) {
            throw new RuntimeException("Basic authentication header is required");
        }

        // retrieve Base64 encoded credentials and decode them
        String base64Credentials = authHeader.substring("Basic ".length());
        // Invalid Base64 throws IllegalArgumentException, which also becomes an error response;
        // the decoded bytes use the platform default charset.
        byte[] decodedBytes = Base64.getDecoder().decode(base64Credentials);
        String credentials = new String(decodedBytes);

        // The colon must exist and not be first, so an empty username is rejected.
        if (!(credentials.indexOf(":") > 0)) {
            throw new RuntimeException("Improperly formatted basic authentication header");
        }
        // The limit of 2 keeps later colons in the password: "a:b:c" becomes user "a" and password
        // "b:c". A new Configuration is built from the context on each check.
        String[] splitCreds = credentials.split(":", 2);

        // verify credentials
        if (!new Configuration(getServletContext()).isValidAuth(splitCreds[0], splitCreds[1])) {
            throw new RuntimeException("Invalid username or password");
        }
    }

    /**
     * The whole body is read line by line and the lines are joined with their line breaks removed.
     */
    private String retrieveJSONString(HttpServletRequest request) throws IOException {
        StringBuilder jsonBuffer = new StringBuilder();

        try (BufferedReader reader = request.getReader()) {
            String line;
            while ((line = reader.readLine()) != null) {
                jsonBuffer.append(line);
            }
        }
        return jsonBuffer.toString();
    }

    /**
     * Callers must hold the list's lock; removing through the iterator avoids a
     * ConcurrentModificationException while scanning.
     */
    private void deleteExpiredTokens(ArrayList<URLToken> urlTokens) {
        Iterator<URLToken> urlTokenIterator = urlTokens.iterator();
        while (urlTokenIterator.hasNext()) {
            URLToken urlToken = urlTokenIterator.next();
            if (urlToken.isExpired()) {
                urlTokenIterator.remove();
            }
        }
    }
}
