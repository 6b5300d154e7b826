/*
 * Runs one MongoDB operation per request on a REST endpoint, using connection details taken from
 * the session's capabilities. handle reads the host, port, credentials and database from the
 * capabilities, reads the operation kind from the queryType post parameter and opens a new client
 * for the request. It dispatches on the lowercased kind and sends a typed response back over the
 * request channel. Option parameters arrive as "{key=value, ...}" text that parseStringToMap
 * splits before helpers build driver option objects. Inserted JSON has its {"$date": ...} wrappers
 * turned into BSON dates, and query results have them flattened back into plain quoted strings.
 */
package dev.selviren.driver8.mongo.handlers;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.MongoClientSettings;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Collation;
import com.mongodb.client.model.DeleteOptions;
import com.mongodb.client.model.DropIndexOptions;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.InsertManyOptions;
import com.mongodb.client.model.InsertOneOptions;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.result.DeleteResult;
import com.mongodb.client.result.InsertManyResult;
import com.mongodb.client.result.InsertOneResult;
import com.mongodb.client.result.UpdateResult;

import dev.selviren.driver8.base.Assert;
import dev.selviren.driver8.base.rest.RestHandler;
import dev.selviren.driver8.base.rest.RestRequestHandler;
import dev.selviren.driver8.base.rest.RestResponse;
import dev.selviren.driver8.base.rest.WebDriverRequest;
import dev.selviren.driver8.base.rest.WebDriverRequestHandler;
import dev.selviren.driver8.base.webdriver.managers.Session;
import dev.selviren.driver8.mongo.responses.AggregationResponse;
import dev.selviren.driver8.mongo.responses.CommandResponse;
import dev.selviren.driver8.mongo.responses.DeleteResponse;
import dev.selviren.driver8.mongo.responses.InsertResponse;
import dev.selviren.driver8.mongo.responses.QueryResponse;
import dev.selviren.driver8.mongo.responses.UpdateResponse;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bson.BsonDateTime;
import org.bson.Document;
import org.tinylog.Logger;

/**
 * Holds no per-request state; every call to handle builds and closes its own client, so no
 * connection is shared between requests.
 */
public class Mongo_execute implements WebDriverRequestHandler {

    /**
     * Path pattern for this endpoint, made by appending the Mongo execute path to the session's
     * regex prefix.
     */
    private final String regex = Session.regexpPrefix + "/pn5-mongo/execute";

    // an ISO date and time with its offset as Z, +01:00, +0100 or +01
    private static final DateTimeFormatter ISO_DATE_OFFSET = new DateTimeFormatterBuilder()
            .append(DateTimeFormatter.ISO_LOCAL_DATE_TIME).appendPattern("[XXX][XX][X]").toFormatter();

    @Override
    public String getPathPattern() {
        return regex;
    }

    /**
     * Validates the inputs, opens the client and runs exactly one branch of the switch. Every
     * branch sends one response itself, and any exception from an assertion, a parse or the driver
     * leaves handle without a response being sent from here.
     */
    @Override
    public void handle(WebDriverRequest request) throws Exception {
        RestRequestHandler.logHandling(request);

        // Port and queryTimeout are cast to Integer, so these capabilities must be stored as
        // integers; a string value fails the cast with ClassCastException.
        Map<String, Object> capabilities = request.session.capabilities;
        String host = (String) capabilities.get("pn5:mongoHostname");
        Integer port = (Integer) capabilities.get("pn5:mongoPort");
        String database = (String) capabilities.get("pn5:mongoDatabase");
        String username = (String) capabilities.get("pn5:mongoUsername");
        String password = (String) capabilities.get("pn5:mongoPassword");
        Integer timeout = (Integer) capabilities.get("pn5:queryTimeout");
        // An absent queryType means a find query.
        String queryType = (String) request.postParams.getOrDefault("queryType", "query");
        String collection = (String) request.postParams.getOrDefault("collection", null);

        // Only drop_database and list_collection may omit the collection. This comparison is
        // case-sensitive, while the switch below lowercases queryType.
        if (!queryType.equals("drop_database") && !queryType.equals("list_collection")) {
            Assert.assertNotNull("collection must not be null", collection);
        }

        Assert.assertNotNull("hostname must be specified as session capability under the key " +
                "pn5:mongoHostname", host);
        Assert.assertNotNull("port must be specified as session capability under the key " +
                "pn5:mongoPort", port);
        Assert.assertNotNull("username must be specified as session capability under the key " +
                "pn5:mongoUsername", username);
        Assert.assertNotNull("password must be specified as session capability under the key " +
                "pn5:mongoPassword", password);

        // The credential is always authenticated against the admin database, whatever database the
        // operation targets.
        MongoCredential credential = MongoCredential.createCredential(username, "admin", password.toCharArray());
        ServerAddress serverAddress = new ServerAddress(host, port);

        // The settings pin the cluster to the single configured host and port.
        MongoClientSettings settings = MongoClientSettings.builder()
                .credential(credential)
                .applyToClusterSettings(builder -> builder.hosts(List.of(serverAddress)))
                .build();

        // A missing queryTimeout capability is taken as 60 and reported in the log in seconds.
        if (timeout == null) {
            timeout = 60;
        }
        // The password is masked as **** in the logged connection string.
        Logger.debug("Connecting to database on: {}",
                String.format("mongodb://%s:%s@%s:%d/%s", username, "****", host, port, database));
        Logger.debug("With query timeout: {} s", timeout);

        // try-with-resources closes the client after the branch finishes or throws, including for
        // an unknown queryType.
        try (MongoClient connection = MongoClients.create(settings)) {
            MongoDatabase connectionDatabase = connection.getDatabase(database);
            // Lowercasing lets callers send the kind in any case, for example "Query" or "INSERT".
            switch (queryType.toLowerCase()) {
                case "query": {
                    MongoCollection<Document> connectionCollection = connectionDatabase.getCollection(collection);

                    String query = (String) request.postParams.get("query");
                    String optionsString = (String) request.postParams.get("options");

                    Assert.assertNotNull("query must be provided", query);
                    Logger.debug("Executing query {0} with options {1}", query, optionsString);

                    // The filter is parsed as MongoDB extended JSON, so operators such as $gt and
                    // typed values are accepted as they stand.
                    Document documentQuery = Document.parse(query);
                    Map<String, String> optionsMap = parseStringToMap(optionsString);

                    // Collation text is read loosely. For "{locale: 'fr', caseLevel: true}" the
                    // locale is the text between the first and last single quote, "fr", and
                    // caseLevel is true only if the exact text "caseLevel: true" appears.
                    String queryCollationString = optionsMap.get("collation");
                    Collation collation = null;

                    if (queryCollationString != null) {
                        Collation.Builder collationBuilder = Collation.builder();
                        collationBuilder
                                .locale(queryCollationString
                                        .substring(queryCollationString.indexOf("'") + 1, queryCollationString.lastIndexOf("'")))
                                .caseLevel(queryCollationString.contains("caseLevel: true"));
                        collation = collationBuilder.build();
                    }

                    // Defaults for absent options: limit 0, which the driver treats as no limit,
                    // skip 0, batch size 101, allowDiskUse false and maxTime of Integer.MAX_VALUE
                    // milliseconds. Sort, projection and hint stay null. Numeric options must
                    // parse as integers or longs, or NumberFormatException is thrown.
                    FindIterable<Document> result = connectionCollection.find(documentQuery)
                            .limit(optionsMap.get("limit") != null ? Integer.parseInt(optionsMap.get("limit")) : 0)
                            .skip(optionsMap.get("skip") != null ? Integer.parseInt(optionsMap.get("skip")) : 0)
                            .sort(optionsMap.get("sort") != null ? Document.parse(optionsMap.get("sort")) : null)
                            .collation(collation)
                            .projection(optionsMap.get("projection") != null ? Document.parse(optionsMap.get("projection")) : null)
                            .allowDiskUse(optionsMap.get("allowDiskUse") != null && Boolean.parseBoolean(optionsMap.get("allowDiskUse")))
                            .batchSize(optionsMap.get("batchSize") != null ? Integer.parseInt(optionsMap.get("batchSize")) : 101)
                            .comment(optionsMap.get("comment"))
                            .hint(optionsMap.get("hint") != null ? Document.parse(optionsMap.get("hint")) : null)
                            .hintString(optionsMap.get("hintString"))
                            .maxTime(optionsMap.get("maxTime") != null ? Long.parseLong(optionsMap.get("maxTime")) : Integer.MAX_VALUE, TimeUnit.MILLISECONDS);


                    List<String> documentList = new ArrayList<>();

                    // Iterating the FindIterable is what sends the query and pages through the
                    // cursor; each document is flattened by getDocumentString.
                    for (Document document : result) {
                        documentList.add(getDocumentString(document));
                    }

                    Logger.debug("Response from database received, sending back to client: " + documentList.size()+ " documents");
                    RestHandler.sendBackWD(request.channel, new RestResponse(new QueryResponse(documentList)));
                }
                break;

                case "insert": {
                    MongoCollection<Document> connectionCollection = connectionDatabase.getCollection(collection);

                    String insert = (String) request.postParams.get("insert");
                    String insertOptionsString = (String) request.postParams.get("options");

                    Assert.assertNotNull("documents to insert must be provided", insert);
                    Logger.debug("Inserting documents: {0}", insert);

                    Map<String, String> insertOptionsMap = parseStringToMap(insertOptionsString);

                    // Jackson reads the JSON array into Documents, and nested objects become plain
                    // Maps. An {"$date": ...} wrapper therefore stays a one-key map that would
                    // otherwise be stored as a subdocument.
                    List<Document> documents = new ObjectMapper().readValue(insert, new TypeReference<List<Document>>() {
                    });

                    // The text check skips the recursive walk when no date wrapper can be present.
                    if(insert.contains("$date")){
                        fixDateFieldsInDocuments(documents);
                    }

                    // Two or more documents go through insertMany and a single one through
                    // insertOne. An empty array reaches documents.get(0) and throws
                    // IndexOutOfBoundsException.
                    if (documents.size() > 1) {
                        InsertManyOptions insertManyOptions = new InsertManyOptions();
                        // Ordering is on only when isOrdered is "true", so an absent key gives an
                        // unordered insert.
                        insertManyOptions.ordered(insertOptionsMap.containsKey("isOrdered") &&
                                Boolean.parseBoolean(insertOptionsMap.get("isOrdered")));
                        insertManyOptions.bypassDocumentValidation(insertOptionsMap.containsKey("bypassDocumentValidation") &&
                                Boolean.parseBoolean(insertOptionsMap.get("bypassDocumentValidation")));
                        insertManyOptions.comment(insertOptionsMap.get("comment"));

                        InsertManyResult insertManyResult;
                        insertManyResult = connectionCollection.insertMany(documents, insertManyOptions);
                        Logger.debug("Response from database received, sending back to client: " + insertManyResult);
                        // The reply lists every generated or supplied _id, converted to text by
                        // InsertResponse.idString, together with the acknowledgement flag.
                        RestHandler.sendBackWD(request.channel, new RestResponse(new InsertResponse(
                                insertManyResult.getInsertedIds().values().stream()
                                        .map(InsertResponse::idString)
                                        .collect(Collectors.toList()),
                                insertManyResult.wasAcknowledged())));
                    } else {
                        InsertOneOptions insertOneOptions = new InsertOneOptions();
                        insertOneOptions.bypassDocumentValidation(insertOptionsMap.containsKey("bypassDocumentValidation") &&
                                Boolean.parseBoolean(insertOptionsMap.get("bypassDocumentValidation")));
                        insertOneOptions.comment(insertOptionsMap.get("comment"));

                        InsertOneResult insertOneResult;
                        insertOneResult = connectionCollection.insertOne(documents.get(0), insertOneOptions);
                        Logger.debug("Response from database received, sending back to client: " + insertOneResult);
                        // requireNonNull throws NullPointerException if the result carries no
                        // inserted id, before anything is sent.
                        RestHandler.sendBackWD(request.channel, new RestResponse(new InsertResponse(
                                Collections.singletonList(InsertResponse.idString(Objects.requireNonNull(insertOneResult.getInsertedId()))),
                                insertOneResult.wasAcknowledged())));
                    }
                }
                break;

                case "update": {
                    MongoCollection<Document> connectionCollection = connectionDatabase.getCollection(collection);

                    String updateString = (String) request.postParams.get("update");
                    String filterString = (String) request.postParams.get("filter");
                    String updateOptionsString = (String) request.postParams.get("options");
                    // Boolean.parseBoolean returns false for null or any text other than "true",
                    // so an absent updateMany means only the first match is updated.
                    boolean updateMany = Boolean.parseBoolean((String) request.postParams.get("updateMany"));

                    Assert.assertNotNull("update document must be provided", updateString);
                    Logger.debug("Updating documents: {0}", updateString);

                    // Absent update options fall back to the defaults set in
                    // parseMapToUpdateOptions, such as upsert false and an empty let document.
                    UpdateOptions updateOptions = parseMapToUpdateOptions(parseStringToMap(updateOptionsString));

                    Document updateDocument = Document.parse(updateString);
                    Document updateFilter = Document.parse(filterString);

                    UpdateResult updateResult;
                    if (updateMany) {
                        updateResult = connectionCollection.updateMany(updateFilter, updateDocument, updateOptions);
                    } else {
                        updateResult = connectionCollection.updateOne(updateFilter, updateDocument, updateOptions);
                    }

                    Logger.debug("Response from database received, sending back to client: {0} matched documents, {1} modified documents",
                            updateResult.getMatchedCount(), updateResult.getModifiedCount());

                    RestHandler.sendBackWD(request.channel, new RestResponse(new UpdateResponse(updateResult)));
                }
                break;

                case "delete": {
                    MongoCollection<Document> connectionCollection = connectionDatabase.getCollection(collection);

                    String delete = (String) request.postParams.get("delete");
                    // As with updateMany, anything but "true" deletes only the first matching
                    // document.
                    boolean deleteMany = Boolean.parseBoolean((String) request.postParams.get("deleteMany"));
                    String deleteOptionString = (String) request.postParams.get("options");

                    Assert.assertNotNull("delete for deletion must be provided", delete);
                    Logger.debug("Deleting with delete: {0}", delete);

                    Map<String, String> deleteOptionsMap = parseStringToMap(deleteOptionString);

                    DeleteOptions deleteOptions = new DeleteOptions();
                    deleteOptions.comment(deleteOptionsMap.get("comment"));
                    deleteOptions.hintString(deleteOptionsMap.get("hintString"));
                    // An absent variables option is sent as an empty let document rather than
                    // null.
                    deleteOptions.let(deleteOptionsMap.get("variables") != null ?
                            Document.parse(deleteOptionsMap.get("variables")) : new Document());
                    deleteOptions.hint(deleteOptionsMap.get("hint") != null ?
                            Document.parse(deleteOptionsMap.get("hint")) : null);

                    String deleteCollationString = deleteOptionsMap.get("collation");
                    Collation deleteCollation = null;

                    // Same quote-based collation parsing as in the query branch; with no collation
                    // key, null is passed and no collation is applied.
                    if (deleteCollationString != null) {
                        Collation.Builder collationBuilder = Collation.builder();
                        collationBuilder
                                .locale(deleteCollationString
                                        .substring(deleteCollationString.indexOf("'") + 1, deleteCollationString.lastIndexOf("'")))
                                .caseLevel(deleteCollationString.contains("caseLevel: true"));
                        deleteCollation = collationBuilder.build();
                    }
                    deleteOptions.collation(deleteCollation);

                    Document deleteFilter = Document.parse(delete);

                    DeleteResult deleteResult;
                    if (deleteMany) {
                        deleteResult = connectionCollection.deleteMany(deleteFilter, deleteOptions);
                    } else {
                        deleteResult = connectionCollection.deleteOne(deleteFilter, deleteOptions);
                    }

                    Logger.debug("Response from database received, sending back to client: {0} deleted documents",
                            deleteResult.getDeletedCount());

                    RestHandler.sendBackWD(request.channel, new RestResponse(new DeleteResponse(deleteResult)));
                }break;

                case "aggregate": {
                    MongoCollection<Document> connectionCollection = connectionDatabase.getCollection(collection);

                    String aggregate = (String) request.postParams.get("aggregate");

                    Assert.assertNotNull("pipeline for aggregation must be provided", aggregate);
                    Logger.debug("Aggregating with pipeline: {0}", aggregate);

                    // Each pipeline stage becomes one Document. Unlike inserts, no $date fixing is
                    // applied to the pipeline.
                    List<Document> pipeline = new ObjectMapper().readValue(aggregate, new TypeReference<List<Document>>() {
                    });

                    List<String> documentsResult = new ArrayList<>();

                    // Aggregation results use plain toJson, so date wrappers are left in place,
                    // unlike find results.
                    connectionCollection.aggregate(pipeline).forEach(
                            document -> documentsResult.add(document.toJson())
                    );

                    Logger.debug("Response from database received, sending back to client: {0}", documentsResult.toString());
                    RestHandler.sendBackWD(request.channel, new RestResponse(new AggregationResponse(documentsResult)));
                }
                break;

                // After creating the collection, the reply carries the full list of collection
                // names so the caller sees the new state.
                case "create_collection": {
                    connectionDatabase.createCollection(collection);

                    Logger.debug("Collection created: {0}", collection);

                    List<String> collectionListCreateCollection = new ArrayList<>();
                    connectionDatabase.listCollectionNames().forEach(collectionListCreateCollection::add);

                    RestHandler.sendBackWD(request.channel, new RestResponse(new CommandResponse(true, collectionListCreateCollection, null)));
                }
                break;

                case "drop_collection": {
                    // Getting a collection handle creates nothing by itself; drop then removes the
                    // collection, and the remaining names are returned.
                    connectionDatabase.getCollection(collection).drop();
                    Logger.debug("Collection dropped: {0}", collection);

                    List<String> collectionListDropCollection = new ArrayList<>();
                    connectionDatabase.listCollectionNames().forEach(collectionListDropCollection::add);

                    RestHandler.sendBackWD(request.channel, new RestResponse(new CommandResponse(true, collectionListDropCollection, null)));
                }
                break;

                // Needs no collection parameter; the reply carries the database's collection
                // names.
                case "list_collection": {
                    List<String> collectionList = new ArrayList<>();
                    connectionDatabase.listCollectionNames().forEach(collectionList::add);

                    Logger.debug("Collections listed: {0}", collectionList);
                    RestHandler.sendBackWD(request.channel, new RestResponse(new CommandResponse(true, collectionList, null)));
                }
                break;

                case "drop_database": {
                    // Drops the whole database named by the pn5:mongoDatabase capability; the
                    // reply carries neither names nor an index.
                    connectionDatabase.drop();

                    Logger.debug("Database dropped: {0}", database);
                    RestHandler.sendBackWD(request.channel, new RestResponse(new CommandResponse(true, null, null)));
                }
                break;

                // The driver returns the name of the created index, which is sent back in the
                // response.
                case "create_index": {
                    String newIndex = (String) request.postParams.get("newIndex");
                    String indexOptionsString = (String) request.postParams.get("options");

                    Document newIndexDocument = Document.parse(newIndex);
                    IndexOptions indexOptions = parseMapToIndexOptions(parseStringToMap(indexOptionsString));

                    MongoCollection<Document> connectionCollection = connectionDatabase.getCollection(collection);
                    String index = connectionCollection.createIndex(newIndexDocument, indexOptions);

                    Logger.debug("New index {0} created with options {1} for collection {2}", index, indexOptions, collection);
                    RestHandler.sendBackWD(request.channel, new RestResponse(new CommandResponse(true, null, index)));
                }
                break;

                case "drop_index": {
                    String indexName = (String) request.postParams.get("indexName");
                    String dropIndexMaxTimeString = (String) request.postParams.get("dropIndexMaxTime");

                    // A time limit is applied only when dropIndexMaxTime is given, and it is read
                    // as milliseconds.
                    DropIndexOptions dropIndexOptions = new DropIndexOptions();
                    if (dropIndexMaxTimeString != null) {
                        dropIndexOptions.maxTime(Long.parseLong(dropIndexMaxTimeString), TimeUnit.MILLISECONDS);
                    }

                    MongoCollection<Document> connectionCollection = connectionDatabase.getCollection(collection);
                    connectionCollection.dropIndex(indexName, dropIndexOptions);

                    Logger.debug("Index {0} dropped from collection {1}", indexName, collection);
                    RestHandler.sendBackWD(request.channel, new RestResponse(new CommandResponse(true, null, null)));
                }
                break;

                // Thrown inside the try block, so the client is still closed before the exception
                // leaves handle.
                default:
                    throw new IllegalArgumentException("Unknown queryType: " + queryType);
            }
        }
    }

    // replaces {"$date": "..."} wrappers in the JSON output with the plain quoted date
    private String getDocumentString(Document document) {
        // toJson writes dates as {"$date": "..."}. For example {"t": {"$date": "X"}} becomes {"t":
        // "X"}. Only wrappers whose value is a quoted string and that have exactly this spacing
        // are rewritten.
        String documentString = document.toJson();
        if (documentString.contains("$date")) {
            String regex = "\\{\"\\$date\": \"([^\"]*)\"\\}";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(documentString);
            StringBuffer result = new StringBuffer();
            // appendReplacement copies the text before each match and then the replacement, so
            // unmatched parts of the JSON are kept as they are.
            while (matcher.find()) {
                String date = matcher.group(1);
                String quotedDate = "\"" + date + "\"";
                matcher.appendReplacement(result, quotedDate);
            }
            // appendTail copies whatever follows the last match; without it the end of the
            // document would be lost.
            matcher.appendTail(result);
            documentString = result.toString();
        }
        return documentString;
    }

    // finds and fixes $date field in document
    private void fixDateFieldsInDocuments(List<Document> documents) {
        // Changes each document in place, before it is handed to the driver.
        for (Document document : documents) {
            fixDateFields(document);
        }
    }

    /**
     * Walks a map recursively. A value that is a map with exactly one key, $date, is replaced by a
     * BsonDateTime, other maps are searched further and lists are walked element by element. The
     * put only replaces the value of a key already present, so iterating over keySet is not
     * disturbed.
     */
    private static void fixDateFields(Map<String, Object> document) {
        for (String key : document.keySet()) {
            Object value = document.get(key);
            if (value instanceof Map) {
                if (((Map) value).keySet().size() == 1 && ((Map) value).keySet().contains("$date")) {
                    String dateString = ((Map) value).get("$date").toString();
                    try {
                        // The text must be an ISO local date-time followed by an offset in one of
                        // the forms Z, +01:00, +0100 or +01. With no offset, OffsetDateTime cannot
                        // be built and parsing fails. The instant is stored as epoch milliseconds.
                        Date date = Date.from(OffsetDateTime.parse(dateString, ISO_DATE_OFFSET).toInstant());
                        document.put(key, new BsonDateTime(date.getTime()));
                    } catch (DateTimeParseException e) {
                        // The failure is logged and then rethrown. Because fixing runs before the
                        // insert call, a bad date stops the whole insert before anything is
                        // written.
                        Logger.info("Error parsing date {} while fixing $date field", dateString, e);
                        throw new IllegalArgumentException("Invalid $date " + dateString, e);
                    }
                } else {
                    fixDateFields((Map<String, Object>) value);
                }
            } else if (value instanceof List) {
                // each element of an array is fixed as the value of a one-entry map
                List<Object> list = (List<Object>) value;
                // Wrapping lets an element that is itself a date wrapper be replaced, since only
                // map entries can be swapped. For [{"$date": "X"}], the temporary map {element:
                // {$date: X}} has its value turned into a BsonDateTime, which list.set writes
                // back. Nested lists and maps are handled by the same recursion.
                for (int i = 0; i < list.size(); i++) {
                    Map<String, Object> element = new HashMap<>();
                    element.put("element", list.get(i));
                    fixDateFields(element);
                    list.set(i, element.get("element"));
                }
            }
        }
    }

    /**
     * Builds IndexOptions from the parsed map. Absent boolean options become false, while absent
     * numeric and document options are set to null, which leaves them to the driver's defaults.
     */
    private IndexOptions parseMapToIndexOptions(Map<String, String> indexOptionsMap) {
        IndexOptions indexOptionsModel = new IndexOptions();

        indexOptionsModel.background(Boolean.parseBoolean(indexOptionsMap.get("background")));
        indexOptionsModel.unique(Boolean.parseBoolean(indexOptionsMap.get("unique")));
        indexOptionsModel.hidden(Boolean.parseBoolean(indexOptionsMap.get("hidden")));
        indexOptionsModel.sparse(Boolean.parseBoolean(indexOptionsMap.get("sparse")));

        indexOptionsModel.name(indexOptionsMap.get("name"));
        indexOptionsModel.defaultLanguage(indexOptionsMap.get("defaultLanguage"));
        indexOptionsModel.languageOverride(indexOptionsMap.get("languageOverride"));


        // Integer and Double parsing throw NumberFormatException on text that is not a number,
        // which stops index creation.
        indexOptionsModel.bits((indexOptionsMap.get("bits") == null ? null : Integer.parseInt(indexOptionsMap.get("bits"))));


        indexOptionsModel.partialFilterExpression(indexOptionsMap.get("partialFilterExpression") == null ? null : Document.parse(indexOptionsMap.get("partialFilterExpression")));


        indexOptionsModel.sphereVersion(indexOptionsMap.get("sphereVersion") == null ? null : Integer.parseInt(indexOptionsMap.get("sphereVersion")));

        indexOptionsModel.textVersion(indexOptionsMap.get("textVersion") == null ? null : Integer.parseInt(indexOptionsMap.get("textVersion")));

        indexOptionsModel.version(indexOptionsMap.get("version") == null ? null : Integer.parseInt(indexOptionsMap.get("version")));

        indexOptionsModel.max(indexOptionsMap.get("max") == null ? null : Double.parseDouble(indexOptionsMap.get("max")));

        indexOptionsModel.min(indexOptionsMap.get("min") == null ? null : Double.parseDouble(indexOptionsMap.get("min")));

        indexOptionsModel.storageEngine(indexOptionsMap.get("storageEngine") == null ? null : Document.parse(indexOptionsMap.get("storageEngine")));

        indexOptionsModel.weights(indexOptionsMap.get("weights") == null ? null : Document.parse(indexOptionsMap.get("weights")));

        // Unlike the other document options, wildcardProjection is set only when present rather
        // than being set to null.
        if (indexOptionsMap.get("wildcardProjection") != null) {
            indexOptionsModel.wildcardProjection(
                    Document.parse(indexOptionsMap.get("wildcardProjection"))
            );
        }

        String indexCollationString = indexOptionsMap.get("collation");

        // Same quote-based collation parsing as in the query branch; without a collation key, the
        // index gets none.
        if (indexCollationString != null) {
            Collation.Builder collationBuilder = Collation.builder();
            collationBuilder
                    .locale(indexCollationString
                            .substring(indexCollationString.indexOf("'") + 1, indexCollationString.lastIndexOf("'")))
                    .caseLevel(indexCollationString.contains("caseLevel: true"));


            indexOptionsModel.collation(collationBuilder.build());

        }

        return indexOptionsModel;
    }

    // parses a "{key=value, key=value}" string into a map, "null" values become null
    private static Map<String, String> parseStringToMap(String input) {
        // Splitting happens only at ", " followed by a word and "=", so commas inside values
        // survive. "{limit=5, sort={a: 1, b: -1}}" loses its outer braces, splits once before
        // "sort=" and gives limit "5" and sort "{a: 1, b: -1}". The literal value "null" is stored
        // as a Java null, and the exact input "{}" gives an empty map.
        Map<String, String> map = new HashMap<>();
        if (!"{}".equals(input)) {
            String[] keyValuePairs = input.substring(1, input.length() - 1).split(", (?=\\w+=)");

            for (String pair : keyValuePairs) {
                String[] entry = pair.split("=");
                if (entry[1].equals("null")) {
                    map.put(entry[0], null);
                } else {
                    map.put(entry[0], entry[1]);
                }
            }
        }
        return map;
    }

    /**
     * Absent upsert means false, and absent variables give an empty let document. hint and
     * hintString stay null unless supplied, and collation is set to null when not given.
     */
    private static UpdateOptions parseMapToUpdateOptions(Map<String, String> updateOptionsMap) {
        UpdateOptions updateOptionsModel = new UpdateOptions();

        updateOptionsModel.upsert(Boolean.parseBoolean(updateOptionsMap.get("upsert")));

        updateOptionsModel.let(updateOptionsMap.get("variables") == null ? new Document() : Document.parse(updateOptionsMap.get("variables")));

        updateOptionsModel.hint(updateOptionsMap.get("hint") == null ? null : Document.parse(updateOptionsMap.get("hint")));

        updateOptionsModel.hintString(updateOptionsMap.get("hintString"));

        String updateCollationString = updateOptionsMap.get("collation");

        if (updateCollationString != null) {
            Collation.Builder collationBuilder = Collation.builder();
            collationBuilder
                    .locale(updateCollationString
                            .substring(updateCollationString.indexOf("'") + 1, updateCollationString.lastIndexOf("'")))
                    .caseLevel(updateCollationString.contains("caseLevel: true"));
            updateOptionsModel.collation(collationBuilder.build());
        } else {
            updateOptionsModel.collation( null);
        }

        updateOptionsModel.comment(updateOptionsMap.get("comment"));

        return updateOptionsModel;
    }

}
