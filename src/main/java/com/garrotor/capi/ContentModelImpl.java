/*
 * Stores the app's downloaded content in a local SQLite database and reads it back: a per-locale
 * tree of display blocks, one live-streaming item with its day parts, content items with their
 * media and category keywords, user preferences, page-view sessions and saved media. Each content
 * item is stored once per guid in the contents table. Cross-reference rows link it to display
 * blocks and carry its display order and page number, so one guid can sit in several blocks,
 * including the saved-stories and saved-videos blocks. Most write paths run inside a transaction
 * and then read back through the same loaders; for example, updateContentItems ends by returning
 * getContentItems. Saved media rows keep thumbnail bytes in the database, and full images go to an
 * image file cache kept in the app cache directory. The schema is read from a classpath resource
 * when the database is created, and an upgrade drops every table and rebuilds it from that schema.
 */
package com.garrotor.capi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * As a SQLiteOpenHelper subclass, the database is opened lazily by getReadableDatabase or
 * getWritableDatabase, and the platform calls onCreate, onUpgrade and onOpen at that point.
 */
class ContentModelImpl extends SQLiteOpenHelper implements ContentModel {
    /**
     * Shared by addMediaItem, removeMediaItem and getFullImagePath, so saved media rows and their
     * cached image files are kept through this one cache object.
     */
    private ImageFileCache fileCache;

    public static final String DB_NAME = "capi_content";
    /**
     * Raising this above the version stored in an installed database makes the helper call
     * onUpgrade, which wipes all stored content, preferences and page views.
     */
    public static final int CURRENT_VERSION = 16;

    /**
     * These names appear inside hand-built SQL throughout the class, so each one must match a
     * table created by the content_model.schema resource.
     */
    private static final String DISPLAY_BLOCK_TABLE = "displayBlocks",
            CONTENT_TABLE = "contents",
            CONTENT_REF_TABLE = "contentXrefs",
            MEDIA_TABLE = "media",
            CATEGORY_KEYWORDS_TABLE = "categoryKeywords",
            PAGE_VIEWS_TABLE = "pageViews",
            PAGE_VIEW_SESSIONS_TABLE = "pageViewSessions",
            USER_PREFS_TABLE = "userPrefs",
    LIVE_STREAMING_ITEM_TABLE = "liveStreamingItem",
            LIVE_STREAMING_DAYPART_TABLE = "liveStreamingDayParts",
            MEDIA_SAVED_TABLE = "mediaSaved"; 

    public ContentModelImpl(Context context, String fileName, int version) {
        super(context, fileName, null, version);
        // The file cache lives in an "_images" folder under the app cache directory, with a limit
        // argument of 10 * 1024 * 1024 = 10485760.
        FileCache mediaFileCache = new FileCache(new File(context.getCacheDir(), "_images"), 10 * 1024 * 1024);
        fileCache = new ImageFileCache(context, mediaFileCache);
        
    }
    /**
     * Uses the standard database name and schema version; the three-argument constructor lets
     * callers choose another file or version.
     */
    public ContentModelImpl(Context context) {
        this(context, DB_NAME, CURRENT_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        ClassLoader cl = ContentModelImpl.class.getClassLoader();
        // The schema is looked up at the root of the classpath; if the resource is absent, the
        // null stream makes the InputStreamReader constructor throw a NullPointerException.
        InputStream schema = cl.getResourceAsStream("content_model.schema");
        BufferedReader reader = new BufferedReader(new InputStreamReader(schema), 8 * 1024);
        try {
            createFromStream(db, reader);
        }
        catch (IOException e) {
            // onCreate cannot declare IOException, so a read failure is rethrown unchecked, which
            // aborts database creation.
            throw new IllegalStateException(e);
        }
        finally {
            try {
                reader.close();
            }
            catch (IOException e) {
            }
        }
        Logger.logDebug("Database successfully created");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVerion) {
        // No data is migrated: every table is dropped and the schema is run again, so an upgrade
        // loses all cached content and saved items.
        clear(db);
    }
    private void dropDb(SQLiteDatabase db) {
        // Table names are collected into a list and the cursor is closed before any DROP runs, so
        // sqlite_master is not changed while it is still being read.
        List<String> tableNames = new ArrayList<String>();
        db.beginTransaction();
        try {
            Cursor c = db.query("sqlite_master", new String[] {"name"},
                    "type = ?", new String[] {"table"}, null, null, null);
            try {
                while (c.moveToNext()) {
                    String tableName = c.getString(0);
                    tableNames.add(tableName);
                }
            }
            finally {
                c.close();
            }
            for(String tableName: tableNames) {
                db.execSQL("DROP TABLE " + tableName);
            }
            // All drops commit together; if one DROP throws, the transaction ends without success
            // and the tables dropped so far come back.
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }

    }
    /**
     * Drop then create, on the handle the caller passes in; onUpgrade relies on this because it
     * must not open the database again while the helper is still opening it.
     */
    protected void clear(SQLiteDatabase wrDb) {
        dropDb(wrDb);
        onCreate(wrDb);
    }

    /**
     * Completely clears the database and recreates necessary data structure
     */
    @Override
    public void clear() {
        SQLiteDatabase wrDb = getWritableDatabase();
        clear(wrDb);
    }

    private void createFromStream(SQLiteDatabase db, BufferedReader in) throws IOException {
        // foreign_keys is a per-connection SQLite setting, so turning it on here only covers the
        // creating connection; onOpen turns it on again later.
        db.execSQL("PRAGMA foreign_keys=on;");

        StringBuilder schemaText = new StringBuilder(1024);

        String line = in.readLine();
        while(line != null) {
            line = line.trim();
            // A line is skipped only when its trimmed text begins with "--"; kept lines are
            // appended with nothing between them, so a statement that spans several lines is
            // rebuilt by plain concatenation.
            if(!line.startsWith("--")) {
                schemaText.append(line);
            }
            line = in.readLine();
        }
        // Statements are separated purely by splitting on ';', so the schema text must not contain
        // a semicolon inside a string literal or a trigger body.
        String[] statements = schemaText.toString().split(";");
        for(String statement: statements) {
            db.execSQL(statement);
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);

        // Foreign-key enforcement is switched on for each opened connection only when debug
        // logging is enabled.
        if(Logger.isDebugEnabled()) {
            db.execSQL("PRAGMA foreign_keys=on;");
        }
    }

    @Override
    public void updateContentHierachy(Locale locale, DisplayBlock root, LiveStreamingItem liveStreamingItem) {
        //load the existing hierarchy
        SQLiteDatabase rdb = getReadableDatabase();
        // Ids of the blocks stored for this locale before the update; after the traversal removes
        // every id that is still present, the ids left over are stale.
        Set<Integer> oldDisplayBlocks = new HashSet<Integer>();
        Cursor c = rdb.query(DISPLAY_BLOCK_TABLE, new String[] {"id"} //cols
                , "locale = ? " //where
                , new String[] {locale.getKey()} //where values
                , null, null, null);
        try {
            while(c.moveToNext()) {
                int id = c.getInt(0);
                oldDisplayBlocks.add(id);
            }
        }
        finally {
            c.close();
        }
        SQLiteDatabase wdb = getWritableDatabase();
        wdb.beginTransaction();
        try {
            //perform preorder traversal over the new heirarchy
            Stack<DisplayBlock> ready = new Stack<DisplayBlock>();
            // A stack gives a depth-first walk from the root. The order blocks are visited does
            // not affect the result, because each block is inserted or updated on its own.
            ready.push(root);
            while(!ready.isEmpty()) {
                DisplayBlock dp = ready.pop();
                //add their children to be traveresed
                for(DisplayBlock child: dp.getDisplayBlocks()) {
                    ready.push(child);
                }
                //if the display block had existed before it will be in oldDisplayBlocks
                boolean newDp = !oldDisplayBlocks.remove(dp.getId());
                //if not then add it as a new update
                if(newDp) {
                    Logger.logDebug("Adding new display block:" + dp.getName() + '[' + dp.getId() + "] for locale:" + locale.getKey());
                    addDisplayBlock(locale, dp);
                }
                else {
                    //the display block already exists so update it
                    Logger.logDebug("Updating display block:" + dp.getName() + '[' + dp.getId() + "] for locale:" + locale.getKey());
                    ContentValues values = new ContentValues();
                    dp.save(values);
                    // The id is dropped from the values because it is already in the WHERE clause
                    // and stays the same; only the other columns are rewritten.
                    values.remove("id");
                    String[] whereValues = {locale.getKey(), String.valueOf(dp.getId())};
                    Logger.logDBUpdate(DISPLAY_BLOCK_TABLE, values);
                    // Exactly one row is expected, since the id was just found for this locale.
                    boolean updated = wdb.update(DISPLAY_BLOCK_TABLE, values, "locale = ? AND id = ?", whereValues) == 1;
                    Logger.assertTrue(updated);
                }
            }
            //remaining blocks in oldDisplayBlocks were not in the new hierachy so they need to be removed
            if(!oldDisplayBlocks.isEmpty()) {
                Logger.logDebug("Removing stale display blocks: " + VerveUtils.join(oldDisplayBlocks, ","));
                // The ids are integers, so joining them straight into the IN list needs no
                // quoting. Leftover ids {2,5} become "id in (2,5)".
                wdb.delete(DISPLAY_BLOCK_TABLE, "locale = ? AND id in (" + VerveUtils.join(oldDisplayBlocks, ",")+ ")", new String[] {locale.getKey()});
            }
            //there can be a maximum of one live streaming item, purge them all and add the one that was downloaded
            wdb.delete(LIVE_STREAMING_ITEM_TABLE, "locale = ?", new String[] {locale.getKey()});
            if(liveStreamingItem != null) {
                addLiveStreamingItem(locale, liveStreamingItem);
            }
            // The hierarchy, the stale deletions and the live-streaming replacement commit
            // together or not at all.
            wdb.setTransactionSuccessful();
        }
        finally {
            wdb.endTransaction();
        }
    }

    /**
     * Use only when initially populating the hierarchy. Use {@link ContentModel#updateContentHierachy(Locale, DisplayBlock, LiveStreamingItem)}
     */
    public void addDisplayBlock(Locale locale, DisplayBlock dp) {
        // The caller must make sure the block is not already stored for the locale; insertOrThrow
        // raises an exception if a constraint rejects the row.
        ContentValues values = new ContentValues();
        dp.save(values);
        values.put("locale", locale.getKey());
        Logger.logDBInsert(DISPLAY_BLOCK_TABLE, values);
        getWritableDatabase().insertOrThrow(DISPLAY_BLOCK_TABLE, null, values);
    }

    public DisplayBlock getDisplayBlock(Locale locale, int id) {
        SQLiteDatabase rdb = getReadableDatabase();
        Cursor c = rdb.query(DISPLAY_BLOCK_TABLE, null //columns
                , "id = ? AND locale = ?" //selection
                , new String[] {String.valueOf(id), locale.getKey()} //selection values
                , null, null, null); //group by, having, order by.  order by is not relevant to this table

        DisplayBlock ret = null;
        try {
            // Returns null when no block with that id exists for the locale.
            if(c.moveToNext()) {
                ret = new DisplayBlock();
                CursorSource cs = new CursorSource(c);
                ret.load(cs);
            }
        }
        finally {
            c.close();
        }
        return ret;
    }

    void addLiveStreamingItem(Locale locale, LiveStreamingItem item) {
        // A null item is ignored, so callers may pass whatever the download produced.
        if(item != null) {
            ContentValues values = new ContentValues();
            values.put("locale", locale.getKey());
            item.save(values);
            Logger.logDBInsert(LIVE_STREAMING_ITEM_TABLE, values);
            getWritableDatabase().insertOrThrow(LIVE_STREAMING_ITEM_TABLE, null, values);
            // Day parts are written after their item and keyed only by locale, in the order the
            // item lists them.
            addLiveStreamingDayParts(locale, item);
        }
    }

    @Override
    public LiveStreamingItem getLiveStreamingItem(Locale locale) {
        SQLiteDatabase rdb = getReadableDatabase();
        Cursor c = rdb.query(LIVE_STREAMING_ITEM_TABLE, null //columns
                , "locale = ?" //selection
                , new String[] {locale.getKey()} //selection values
                , null, null, null); //group by, having, order by.  order by is not relevant to this table

        LiveStreamingItem ret = null;
        try {
            if(c.moveToNext()) {
                ret = new LiveStreamingItem();
                CursorSource cs = new CursorSource(c);
                ret.load(cs);
            }
        }
        finally {
            c.close();
        }
        if(ret != null) {
            // The day parts are loaded by locale and attached only when an item row exists, so an
            // absent item gives null rather than an empty item.
            ret.setDayParts(getLiveStreamingDayParts(locale));
        }
        return ret;
    }

    void addLiveStreamingDayParts(Locale locale, LiveStreamingItem item) {
        // orderId records each day part's position in the list, counting 0, 1, 2, and so on;
        // getLiveStreamingDayParts sorts on it to rebuild the same order.
        int orderId = 0;
        for(LiveStreamingDayPart lsdp: item.getDayParts()) {
            ContentValues values = new ContentValues();
            values.put("locale", locale.getKey());
            values.put("orderId", orderId++);
            lsdp.save(values);
            Logger.logDBInsert(LIVE_STREAMING_DAYPART_TABLE, values);
            getWritableDatabase().insertOrThrow(LIVE_STREAMING_DAYPART_TABLE, null, values);
        }
    }

    List<LiveStreamingDayPart> getLiveStreamingDayParts(Locale locale) {
        List<LiveStreamingDayPart> ret = new ArrayList<LiveStreamingDayPart>();
        SQLiteDatabase rdb = getReadableDatabase();
        // Sorting on orderId returns the day parts in the order addLiveStreamingDayParts stored
        // them.
        Cursor c = rdb.query(LIVE_STREAMING_DAYPART_TABLE, null //columns
                , "locale = ?" //selection
                , new String[] {locale.getKey()} //selection values
                , null, null, "orderId ASC"); //group by, having

        try {
            while(c.moveToNext()) {
                LiveStreamingDayPart dp = new LiveStreamingDayPart();
                CursorSource cs = new CursorSource(c);
                dp.load(cs);
                ret.add(dp);
            }
        }
        finally {
            c.close();
        }
        return ret;
    }
    @Override
    public DisplayBlock getContentHierachy(Locale locale) {
        SQLiteDatabase rdb = getReadableDatabase();
        Cursor c = rdb.query(DISPLAY_BLOCK_TABLE, null //columns
                , "locale = ?" //selection
                , new String[] {locale.getKey()} //selection values
                , null, null, "displayOrder"); //group by, having

        // A LinkedHashMap keeps the rows in displayOrder sequence while still allowing parent
        // lookup by id.
        Map<Integer, DisplayBlock> displayBlockMap = new LinkedHashMap<Integer, DisplayBlock>();
        try {
            while(c.moveToNext()) {
                DisplayBlock dp = new DisplayBlock();
                CursorSource cs = new CursorSource(c);
                dp.load(cs);
                Logger.logDebug("Loaded: " + dp.getName() + '[' + dp.getId() + "], partner:" + dp.getParentId());
                displayBlockMap.put(dp.getId(), dp);
            }
        }
        finally {
            c.close();
        }
        DisplayBlock root = null;
        for(DisplayBlock dp: displayBlockMap.values()) {
            // The root is the block whose parentId does not match any loaded id. Every other block
            // is attached to its parent, and because rows are visited in displayOrder, each
            // parent's children end up sorted by displayOrder.
            DisplayBlock parent = displayBlockMap.get(dp.getParentId());
            if(parent == null) {
                assert root == null;
                root = dp;
            }
            else {
                parent.addDisplayBlock(dp);
            }
        }
        // An empty locale returns null; otherwise exactly one parentless block is expected.
        Logger.assertTrue(displayBlockMap.isEmpty() || root != null);
        return root;
    }

    @Override
    public void saveContentItem(ContentItem item, int displayOrder, boolean video) {
        SQLiteDatabase wdb = getReadableDatabase();
        wdb.beginTransaction();
        Cursor cursor = null;
        try{
            // The contents row is shared by guid, so it is inserted, together with its media and
            // keywords, only the first time this guid is saved or cached.
            cursor = wdb.query(CONTENT_TABLE, new String[] {"guid"}, "guid = ?", new String[] {item.getGuid()}, null, null, null);
            boolean alreadyExists = false;
            if(cursor.moveToFirst()) {
                if (cursor.getString(0) != null) {
                    alreadyExists = true;
                }
            }
            cursor.close();
            if(!alreadyExists) {
                ContentValues values = new ContentValues();
                item.save(values);
                Logger.logDBInsert(CONTENT_TABLE, values);
                wdb.insertOrThrow(CONTENT_TABLE, null, values);
                saveMediaItems(wdb, item);
                saveCategoryKeywords(wdb, item);
            }
            // any previous saved content item i.e: video or article will be replaced by the recent one
            wdb.delete(CONTENT_REF_TABLE, "guid = ? AND dbId IN (?,?)", new String[] {item.getGuid(), String.valueOf(DisplayBlock.SAVED_STORIES_ID), String.valueOf(DisplayBlock.SAVED_VIDEOS_ID)});
            // The item is filed under exactly one saved block, chosen by the video flag, after any
            // earlier saved reference to it was removed.
            DisplayBlock savedDisplayBlock = new DisplayBlock();
            savedDisplayBlock.setId(video ? DisplayBlock.SAVED_VIDEOS_ID : DisplayBlock.SAVED_STORIES_ID);
            // A displayOrder of -1 means "put it first". For example, if the smallest order among
            // saved stories is 5, the new one gets 4 and sorts ahead of the rest.
            if(displayOrder == -1) {
                //place before the current saved stories.  subtract one because we need an order that is less than what is current
                cursor = wdb.query(CONTENT_REF_TABLE, new String[] {"min(displayOrder)"}, "dbId = ?", new String[] {String.valueOf(savedDisplayBlock.getId())}, null, null, null);
                if(cursor.moveToFirst()) {
                    int minOrder = cursor.getInt(0);
                    displayOrder = minOrder - 1;
                }
                else {
                    displayOrder = 100;
                }
                cursor.close();
            }
            // The reference row stores this block's id, the chosen order, the item's page number
            // and the current time.
            ContentValues ccContentRef = createReference(savedDisplayBlock, item, displayOrder);
            Logger.logDBInsert(CONTENT_REF_TABLE, ccContentRef);
            wdb.insertOrThrow(CONTENT_REF_TABLE, null, ccContentRef);
            
            // The existence check, content insert, old saved-reference removal and new reference
            // commit as one unit.
            wdb.setTransactionSuccessful();
        }
        finally {
            wdb.endTransaction();
            if (cursor!=null) cursor.close();
        }
    }

    @Override
    public void unsaveContentItem(ContentItem item) {
        SQLiteDatabase wdb = getReadableDatabase();
        wdb.beginTransaction();
        Cursor cursor = null;
        try {
            //delete any content refs
            wdb.delete(CONTENT_REF_TABLE, "guid = ? AND dbId IN (?,?)", new String[] {item.getGuid(), String.valueOf(DisplayBlock.SAVED_STORIES_ID), String.valueOf(DisplayBlock.SAVED_VIDEOS_ID)});
            // Once the saved references are deleted, the count is grouped by dbId, so any
            // remaining reference produces a first row with a count of at least 1; count stays 0
            // only when no block references the guid any more.
            cursor = wdb.query(CONTENT_REF_TABLE, new String[] {"count(dbId)"}, "guid = ?", new String[] {item.getGuid()}, "dbId", null, null);
            int count = 0;
            if(cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            // The shared contents row is deleted only when nothing points at it, so an item that
            // is also cached in a normal block stays stored.
            if(count == 0) {
                //remove the content item if all refs are gone
                wdb.delete(CONTENT_TABLE, "guid = ?", new String[] {item.getGuid()});
            }
            wdb.setTransactionSuccessful();
        }
        finally {
            wdb.endTransaction();
            if (cursor != null) cursor.close();
        }
        
    }

    @Override
    public void checkSavedContentItems(List<ContentItem> items) {
        SQLiteDatabase rdb = getReadableDatabase();
        Set<String> savedGuids = new HashSet<String>();
        // Collects every guid referenced by either saved block; a guid in both blocks simply lands
        // in the set once.
        Cursor c = rdb.query(CONTENT_REF_TABLE, new String[]{"guid"} //cols
                , "dbId IN (?,?)" //where limiting it to saved articles and videos
                , new String[] {String.valueOf(DisplayBlock.SAVED_STORIES_ID), String.valueOf(DisplayBlock.SAVED_VIDEOS_ID)} //where values
                , null, null, null); //no sort necessary

        try {
            while(c.moveToNext()) {
                String guid = c.getString(0);
                savedGuids.add(guid);
            }
        }
        finally {
            c.close();
        }
        // Each item's saved flag is overwritten, set to true or false, so items in the list that
        // are no longer saved also lose the flag.
        for(ContentItem item: items) {
            boolean nowSaved = savedGuids.contains(item.getGuid());
            item.setSaved(nowSaved);
        }
    }
    @Override
    public ContentResponse updateContentItems(Locale locale, ContentRequest request, List<ContentItem> items) {
        // The request supplies the block that owns these items, the page being fetched and whether
        // stale references should be removed.
        DisplayBlock dp = request.getDisplayBlock();
        int pageNum = request.getPageNum();
        boolean fullClear = request.isClearCache();
        SQLiteDatabase wdb = getReadableDatabase();
        wdb.beginTransaction();
        try {
            //first add/update the stories
            {
                // Guids in one response must be unique; a duplicate would get two reference rows
                // in the same block.
                Set<String> guids = new HashSet<String>();
                for(ContentItem item: items) {
                    boolean notDuplicate = guids.add(item.getGuid());
                    Logger.assertTrue(notDuplicate);
                }

                // One IN query splits the incoming items into new ones, to insert, and existing
                // ones, to update.
                Set<String> existingGuids = new HashSet<String>();
                //check which items already exist
                Cursor cItems = wdb.query(CONTENT_TABLE
                        , new String[] {"guid"} //columns
                        , String.format("guid in (%s)", toSqlInList(guids))
                        , null
                        , null
                        , null
                        , null);
                try {
                    while(cItems.moveToNext()) {
                    existingGuids.add(cItems.getString(0));
                    }
                }
                finally {
                    cItems.close();
                }

                // New items get their media and keywords written once; existing ones change only
                // when the update below actually hits a row.
                for(ContentItem item: items) {
                    boolean itemInDb = existingGuids.contains(item.getGuid());
                    ContentValues values = new ContentValues();
                    item.save(values);
                    //set the content type to the current block since a special content type
                    //may have been send in the stream
                    values.put("contentType", dp.getContentType());
                    if(!itemInDb) {
                        Logger.logDBInsert(CONTENT_TABLE, values);
                        wdb.insertOrThrow(CONTENT_TABLE, null, values);
                        saveMediaItems(wdb, item);
                        saveCategoryKeywords(wdb, item);
                    }
                    else {
                        // The update applies only when the stored pubDate differs from the
                        // incoming one. An unchanged story matches no row and is left as it is,
                        // including its media and keywords.
                        int updatedItems = wdb.update(CONTENT_TABLE, values, "guid = ? AND pubDate != ? "
                                , new String[] {item.getGuid(), Long.toString(item.getPubDate().getTime())});
                        Logger.assertTrue(updatedItems <= 1);
                        // A changed story has its media rows and keywords deleted and written
                        // again, so removed attachments do not linger.
                        if(updatedItems == 1) {
                            Logger.logDebug("Updated story:" + item.getTitle() + ", pubDate:" + item.getPubDate() + ", guid:" + item.getGuid());
                            int deleteCount;

                            //the story has been updated...update the media items
                            deleteCount = wdb.delete(MEDIA_TABLE, "guid = ?", new String[] {item.getGuid()});
                            Logger.logDebug("Updating media items. Count:" + deleteCount);
                            saveMediaItems(wdb, item);

                            //update the keywords
                            deleteCount = wdb.delete(CATEGORY_KEYWORDS_TABLE, "guid = ?", new String[] {item.getGuid()});
                            Logger.logDebug("Updating category keywords items. Count:" + deleteCount);
                            saveCategoryKeywords(wdb, item);
                        }
                    }
                }
            }
            //now we have to update the xref table
            Map<String,Integer> existingContentRefs = new HashMap<String, Integer>();
            // Search-result references are excluded, so they are neither reordered nor treated as
            // stale by this block refresh.
            Cursor cContentRefs = wdb.query(CONTENT_REF_TABLE
                    ,new String[] {"guid", "displayOrder"} //columns
                    ,"dbId = ? AND searchResult <> 1" //selection
                    ,new String[] {String.valueOf(dp.getId())} //selection args
                    , null, null, null);//group by, having, order by
            try {
                while(cContentRefs.moveToNext()) {
                    Integer old = existingContentRefs.put(cContentRefs.getString(0), cContentRefs.getInt(1));
                    //assert that the guids are unique
                    Logger.assertTrue(old == null);
                }
            }
            finally {
                cContentRefs.close();
            }
            //if there are no items then displayOrder will start at 1, otherwise displayOrder
            //starts at the order of the last item of the current set
            int displayOrder;
            // Orders run on from the last item's own displayOrder. If that is 21 and three items
            // arrive, their references get 21, 22 and 23.
            if(items.size() > 0) {
                displayOrder = items.get(items.size() - 1).getDisplayOrder();
            }
            else {
                displayOrder = 1;
            }

            for(ContentItem item: items) {
                // Removing each incoming guid from the map leaves only references that this
                // response no longer contains.
                Integer dpOldOrder = existingContentRefs.remove(item.getGuid());
                ContentValues refValues = createReference(dp, item, displayOrder);
                if(dpOldOrder != null) {
                    // An existing reference is rewritten only when its order has moved, which also
                    // refreshes its pageNum and lastRefreshed.
                    if(dpOldOrder != displayOrder) {
                        int count = wdb.update(CONTENT_REF_TABLE, refValues, "guid = ? AND dbId = ?", new String[] {item.getGuid(), String.valueOf(dp.getId())});
                        Logger.assertTrue(count == 1);
                    }
                }
                else {
                    Logger.logDBInsert(CONTENT_REF_TABLE, refValues);
                    wdb.insertOrThrow(CONTENT_REF_TABLE, null, refValues);
                }
                displayOrder++;
            }
              // Stale references are removed only on a full-clear request, so paging in more items
              // keeps the earlier pages.
              if(fullClear && !existingContentRefs.isEmpty()) {
                Logger.logDebug("Removing stale content items: " + VerveUtils.join(existingContentRefs.keySet(), ",", "'"));
                wdb.delete(CONTENT_REF_TABLE, "guid in (" + toSqlInList(existingContentRefs.keySet()) + ") AND dbId = ?", new String[] {String.valueOf(dp.getId())});
                //remove content items that are no longer referenced
                for(String staleGuid: existingContentRefs.keySet()) {
                    int count = 0;
                    // Same reference check as unsaveContentItem: grouped by dbId, the first row's
                    // count is 0 only if the guid is left in no block.
                    Cursor cursor = wdb.query(CONTENT_REF_TABLE, new String[] {"count(dbId)"}, "guid = ?", new String[] {staleGuid}, "dbId", null, null);
                    if(cursor.moveToFirst()) {
                        count = cursor.getInt(0);
                        }
                    if(count == 0) {
                        wdb.delete(CONTENT_TABLE, "guid = ?", new String[] {staleGuid});
                        } 
                }
            }
            // The refresh time is written inside the same transaction, so it commits only together
            // with the content.
            setLastContentRequest(locale, dp, new Date());
            wdb.setTransactionSuccessful();
        }
        finally {
            wdb.endTransaction();
        }
        // The result is read back after commit, so it includes media, keywords and saved flags.
        return getContentItems(locale, dp, pageNum);
    }

    /**
     * Joins the values as a comma separated list of escaped SQL string literals.
     */
    private static String toSqlInList(Iterable<String> values) {
        // Each value is quoted with SQLite escaping and null becomes NULL. For example, ["a",
        // "it's", null] gives 'a','it''s',NULL.
        StringBuilder list = new StringBuilder();
        for(String value: values) {
            if(list.length() > 0) {
                list.append(',');
            }
            list.append(value == null ? "NULL" : DatabaseUtils.sqlEscapeString(value));
        }
        return list.toString();
    }

    @Override
    public Date getLastContentRequest(Locale locale, DisplayBlock dp) {
        SQLiteDatabase rdb = getReadableDatabase();
        Cursor c = rdb.query(DISPLAY_BLOCK_TABLE
                ,new String[] {"lastContentRequest"} //columns
                ,"id = ? AND locale = ?" //selection
                ,new String[] {String.valueOf(dp.getId()), locale.getKey()} //selection args
                , null, null, null); //group by, having order by

        Date lastContent = null;
        try {
            // A missing block or a NULL column both give null, meaning the block has never been
            // refreshed.
            if(c.moveToFirst()) {
                if(!c.isNull(0)) {
                    lastContent = new Date(c.getLong(0));
                }
            }
        }
        finally {
            c.close();
        }
        return lastContent;
    }

    /**
     * See {@link #getLastContentRequest(Locale ,DisplayBlock)}
     */
    public void setLastContentRequest(Locale locale, DisplayBlock dp, Date d) {
        SQLiteDatabase wdb = getWritableDatabase();
        ContentValues values = new ContentValues();

        // Stored as epoch milliseconds, which getLastContentRequest turns back into a Date.
        values.put("lastContentRequest", d.getTime());
        wdb.update(DISPLAY_BLOCK_TABLE, values, "id = ? AND locale = ?",
                new String[] {String.valueOf(dp.getId()), locale.getKey()});
    }
    private void saveMediaItems(SQLiteDatabase wdb, ContentItem item) {
        // Top-level items get displayOrder 1, 2 and so on with groupIdx 0; their group items share
        // the parent's displayOrder with groupIdx 1, 2 and so on. For example, item A with two
        // group items followed by item B gives rows (1,0), (1,1), (1,2), (2,0).
        int mDbOrder = 0;
        for(MediaItem mi: item.getMediaItems()) {
            mDbOrder++;
            ContentValues mValues = new ContentValues();
            mi.save(mValues);
            mValues.put("displayOrder", mDbOrder);
            mValues.put("guid", item.getGuid());
            mValues.put("groupIdx", 0);
            Logger.logDBInsert(MEDIA_TABLE, mValues);
            wdb.insertOrThrow(MEDIA_TABLE, null, mValues);
            int giDbOrder = 1;
            for(MediaItem gi: mi.getGroupItems()) {
                ContentValues giValues = new ContentValues();
                gi.save(giValues);
                giValues.put("displayOrder", mDbOrder);
                giValues.put("guid", item.getGuid());
                giValues.put("groupIdx", giDbOrder++);
                Logger.logDBInsert(MEDIA_TABLE, giValues);
                wdb.insertOrThrow(MEDIA_TABLE, null, giValues);
            }
        }
    }

    private void loadMediaItems(SQLiteDatabase rdb, ContentItem item) {
        Cursor c = rdb.query(MEDIA_TABLE, null//columns
                , "guid = ?"
                , new String[] {item.getGuid()}
                , null, null, "displayOrder, groupIdx");
        try {
            MediaItem parent = null;
            // The -1 start never matches a stored order, so the first row always becomes a parent;
            // sorting by displayOrder and then groupIdx puts each parent before its group items.
            int prevDisplayOrder = -1;//displayOrder must non-negative
            while(c.moveToNext()) {
                MediaItem mi = new MediaItem();
                CursorSource cs = new CursorSource(c);
                mi.load(cs);
                // For rows (1,0), (1,1), (2,0): the first row becomes parent A, the second joins
                // A's group because its order is still 1, and the third starts parent B.
                int displayOrder = cs.getInt("displayOrder", - 2);//displayOrder must non-negative
                //group items share the display order of their parent, so an unchanged display order
                //means this is a group item of the running parent, otherwise it is a new parent
                if(prevDisplayOrder == displayOrder) {
                    parent.getGroupItems().add(mi);
                }
                else {
                    parent = mi;
                    prevDisplayOrder = displayOrder;
                    item.getMediaItems().add(mi);
                }
            }
        }
        finally {
            c.close();
        }
    }
    private void saveCategoryKeywords(SQLiteDatabase wdb, ContentItem item) {
        //save the category keywords
        for(CategoryKeyword ck: item.getCategoryKeywords()) {
            // Keywords are tagged with the item's guid, which is how loadCategoryKeywords and the
            // delete in updateContentItems find them.
            ContentValues values = new ContentValues();
            ck.save(values);
            values.put("guid", item.getGuid());
            Logger.logDBInsert(CATEGORY_KEYWORDS_TABLE, values);
            wdb.insertOrThrow(CATEGORY_KEYWORDS_TABLE, null, values);
        }

    }
    private void loadCategoryKeywords(SQLiteDatabase rdb, ContentItem item) {
        Cursor c = rdb.query(CATEGORY_KEYWORDS_TABLE, null//columns
                , "guid = ?" //selection
                , new String[] {item.getGuid()} //selection values
                , null, null, null);
        try {
            while(c.moveToNext()) {
                CategoryKeyword ck = new CategoryKeyword();
                CursorSource cs = new CursorSource(c);
                ck.load(cs);
                item.getCategoryKeywords().add(ck);
            }
        }
        finally {
            c.close();
        }
    }
    /**
     * Column names are matched case-insensitively by SQLite, so "dbID" here fills the same column
     * that the queries call dbId.
     */
    private ContentValues createReference(DisplayBlock dp, ContentItem item, int displayOrder) {
        ContentValues refs = new ContentValues();
        refs.put("guid", item.getGuid());
        refs.put("dbID", dp.getId());
        refs.put("displayOrder", displayOrder);
        refs.put("pageNum", item.getPageNum());
        refs.put("lastRefreshed", System.currentTimeMillis());
        return refs;
    }

    @Override
    public ContentItem getContentItem(String guid) {
        SQLiteDatabase rdb = getReadableDatabase();
        //first get the content item
        Cursor c = rdb.query(CONTENT_TABLE, null, "guid = ?", new String[] {guid}, null, null, null);
        ContentItem ret = null;
        try {
            if(c.moveToNext()) {
                // Only the contents row is loaded; media items and keywords are not attached here.
                ret = new ContentItem();
                CursorSource cs = new CursorSource(c);
                ret.load(cs);
            }
        }
        finally {
            c.close();
        }
        return ret;
    }

    @Override
    public ContentResponse getContentItems(Locale locale, DisplayBlock dp, int pageNum) {
        SQLiteDatabase rdb = getReadableDatabase();
        List<ContentItem> ret = new ArrayList<ContentItem>();
        Cursor c;
        Date lastContentRequest = getLastContentRequest(locale, dp);
        // Page 0 returns every reference in the block, across all pages; any other page number
        // returns only the references stored with that pageNum.
        boolean cacheContent = pageNum == 0;
        //first get the content item
        if(cacheContent) {
            c = rdb.rawQuery("select * from " + CONTENT_TABLE + " inner join " + CONTENT_REF_TABLE + " on " + CONTENT_TABLE + ".guid = " + CONTENT_REF_TABLE + ".guid where " + CONTENT_REF_TABLE + ".dbId = ? order by " + CONTENT_REF_TABLE+".displayOrder", new String[] {String.valueOf(dp.getId())});
        }
        else {
            c = rdb.rawQuery("select * from " + CONTENT_TABLE + " inner join " + CONTENT_REF_TABLE + " on " + CONTENT_TABLE + ".guid = " + CONTENT_REF_TABLE + ".guid where " + CONTENT_REF_TABLE + ".dbId = ? and " + CONTENT_REF_TABLE + ".pageNum = ? order by " + CONTENT_REF_TABLE+".displayOrder", new String[] {String.valueOf(dp.getId()), String.valueOf(pageNum)});
        }
        try {
            // The CursorSource wraps the cursor itself, so one instance reads whichever row
            // moveToNext has just reached.
            CursorSource cs = new CursorSource(c);
            while(c.moveToNext()) {
                ContentItem item = new ContentItem();
                item.load(cs);
                ret.add(item);
            }
        }
        finally {
            c.close();
        }
        //get the content items
        for(ContentItem item: ret) {
            // Media and keywords are loaded after the main cursor is closed, with one extra query
            // per item for each.
            loadMediaItems(rdb, item);
            loadCategoryKeywords(rdb, item);
        }
        // Saved flags come from the saved-block references, not from the contents row.
        checkSavedContentItems(ret);
        ContentResponse ht = new ContentResponse(dp, ret, lastContentRequest);
        ht.setPageNum(pageNum);
        return ht;
    }

    @Override
    public List<ContentItem> search(DisplayBlock dp, String searchTerm) {
        SQLiteDatabase rdb = getReadableDatabase();
        List<ContentItem> ret = new ArrayList<ContentItem>();
        Cursor c = null;
        // LIKE wildcards in the term are escaped with a backslash, and the result is wrapped in %.
        // For example, "50%_off" becomes "%50\%\_off%", so it matches that literal text anywhere
        // in encoded, title or category.
        String escapedSearchTerm = searchTerm.replaceAll("%", "\\\\%").replaceAll("_", "\\\\_");
        escapedSearchTerm = '%' + escapedSearchTerm + '%';
        //first get the content item
        if(dp != null) {
        	c = rdb.rawQuery("select * from " + CONTENT_TABLE + " inner join " + CONTENT_REF_TABLE + " on " + CONTENT_TABLE + ".guid = " + CONTENT_REF_TABLE + ".guid where " + CONTENT_REF_TABLE + ".dbId = ? and (" + CONTENT_TABLE + ".encoded LIKE ? ESCAPE '\\' or " + CONTENT_TABLE + ".title LIKE ? ESCAPE '\\' or " + CONTENT_TABLE + ".category LIKE ? ESCAPE '\\') order by " + CONTENT_REF_TABLE+".displayOrder;", new String[] {String.valueOf(dp.getId()), escapedSearchTerm, escapedSearchTerm, escapedSearchTerm});
        	Logger.logDebug("select * from " + CONTENT_TABLE + " inner join " + CONTENT_REF_TABLE + " on " + CONTENT_TABLE + ".guid = " + CONTENT_REF_TABLE + ".guid where " + CONTENT_REF_TABLE + ".dbId = ? and (" + CONTENT_TABLE + ".encoded LIKE " + escapedSearchTerm + " ESCAPE '\\' or " + CONTENT_TABLE + ".title LIKE " + escapedSearchTerm + " ESCAPE '\\' or " + CONTENT_TABLE + ".category LIKE " + escapedSearchTerm + " ESCAPE '\\') order by " + CONTENT_REF_TABLE+".displayOrder;");
        } else {
        	// With no block, every stored item is searched except those whose contentType contains
        	// "photo", newest pubDate first.
        	c = rdb.rawQuery("select * from " + CONTENT_TABLE + " where " + CONTENT_TABLE + ".contentType NOT LIKE '%photo%' and (" + CONTENT_TABLE + ".encoded LIKE ? ESCAPE '\\' or " + CONTENT_TABLE + ".title LIKE ? ESCAPE '\\' or " + CONTENT_TABLE + ".category LIKE ? ESCAPE '\\') order by " + CONTENT_TABLE+".pubDate DESC;", new String[] {escapedSearchTerm, escapedSearchTerm, escapedSearchTerm});
        	Logger.logDebug("select * from " + CONTENT_TABLE + " where " + CONTENT_TABLE + ".contentType NOT LIKE '%photo%' and (" + CONTENT_TABLE + ".encoded LIKE " + escapedSearchTerm + " ESCAPE '\\' or " + CONTENT_TABLE + ".title LIKE " + escapedSearchTerm + " ESCAPE '\\' or " + CONTENT_TABLE + ".category LIKE " + escapedSearchTerm + " ESCAPE '\\') order by " + CONTENT_TABLE+".pubDate DESC;");
        }
        try {
            CursorSource cs = new CursorSource(c);
            while(c.moveToNext()) {
                ContentItem item = new ContentItem();
                item.load(cs);
                ret.add(item);
            }
        }
        finally {
            c.close();
        }
        //get the content items
        for(ContentItem item: ret) {
            loadMediaItems(rdb, item);
            loadCategoryKeywords(rdb, item);
        }
        checkSavedContentItems(ret);
        return ret;
    }

    @Override
    public List<ContentItem> contentLookup(DisplayBlock dp, String contentId) {
        SQLiteDatabase rdb = getReadableDatabase();
        List<ContentItem> ret = new ArrayList<ContentItem>();
        Cursor c = null;
        //first get the content item
        if(dp != null) {
        	// The id matches either externalId or link exactly, which restricts the lookup to one
        	// block's references.
        	c = rdb.rawQuery("select * from " + CONTENT_TABLE + " inner join " + CONTENT_REF_TABLE + " on " + CONTENT_TABLE + ".guid = " + CONTENT_REF_TABLE + ".guid where " + CONTENT_REF_TABLE + ".dbId = ? and (" + CONTENT_TABLE + ".externalId = ? or " + CONTENT_TABLE + ".link = ?) order by " + CONTENT_REF_TABLE+".displayOrder;", new String[] {String.valueOf(dp.getId()), contentId, contentId});
        	Logger.logDebug("select * from " + CONTENT_TABLE + " inner join " + CONTENT_REF_TABLE + " on " + CONTENT_TABLE + ".guid = " + CONTENT_REF_TABLE + ".guid where " + CONTENT_REF_TABLE + ".dbId = ? and (" + CONTENT_TABLE + ".externalId = " + contentId + " or " + CONTENT_TABLE + ".link = " + contentId + ") order by " + CONTENT_REF_TABLE+".displayOrder;");
        } else {
        	// With no block, all stored non-photo items are searched, newest first.
        	c = rdb.rawQuery("select * from " + CONTENT_TABLE + " where " + CONTENT_TABLE + ".contentType NOT LIKE '%photo%' and (" + CONTENT_TABLE + ".externalId = ? or " + CONTENT_TABLE + ".link = ?) order by " + CONTENT_TABLE+".pubDate DESC;", new String[] {contentId, contentId});
        	Logger.logDebug("select * from " + CONTENT_TABLE + " where " + CONTENT_TABLE + ".contentType NOT LIKE '%photo%' and (" + CONTENT_TABLE + ".externalId = " + contentId + " or " + CONTENT_TABLE + ".link = " + contentId + ") order by " + CONTENT_TABLE+".pubDate DESC;");
        }
        try {
            CursorSource cs = new CursorSource(c);
            while(c.moveToNext()) {
                ContentItem item = new ContentItem();
                item.load(cs);
                ret.add(item);
            }
        }
        finally {
            c.close();
        }
        //get the content items
        for(ContentItem item: ret) {
            loadMediaItems(rdb, item);
            loadCategoryKeywords(rdb, item);
        }
        checkSavedContentItems(ret);
        return ret;
    }

    @Override
    public void setPreferences(UserPreferences up) {
        SQLiteDatabase wdb = getReadableDatabase();
        wdb.beginTransaction();
        Cursor c = null;
        try {
            //delete previous preferences
            wdb.delete(USER_PREFS_TABLE, null, null);
            //set all the preferences
            Map<String,String> prefs = up.entries();
            // The old rows were deleted first, so after commit the table holds exactly the entries
            // of the given preferences.
            for(Map.Entry<String,String> entry: prefs.entrySet()) {
                ContentValues values = new ContentValues();
                values.put("name", entry.getKey());
                values.put("value", entry.getValue());
                wdb.insertOrThrow(USER_PREFS_TABLE, null, values);
            }
            wdb.setTransactionSuccessful();
        }
        finally {
            wdb.endTransaction();
            if(c != null) {
                c.close();
            }
        }
    }

    @Override
    public UserPreferences getPreferences() {
        // Every stored name and value pair is copied into a fresh object; an empty table gives
        // default preferences.
        UserPreferences prefs = new UserPreferences();
        SQLiteDatabase rdb = getReadableDatabase();
        Cursor c = rdb.query(USER_PREFS_TABLE, new String[] {"name", "value"}, null, null, null, null, null);

        try {
            while(c.moveToNext()) {
                String name = c.getString(0);
                String value = c.getString(1);
                prefs.setValue(name, value);
            }
        }
        finally {
            c.close();
        }
        return prefs;
    }

    @Override
    public PageViewSession createPageViewSession(String networkName) {
        SQLiteDatabase wdb = getWritableDatabase();
        PageViewSession ret;
        try {
            wdb.beginTransaction();
            Date now = new Date();
            ContentValues values = new ContentValues();
            // The session id is its creation time in milliseconds, so the most recent session has
            // the largest id, which max(id) relies on elsewhere.
            values.put("id", now.getTime());
            values.put("start", VerveUtils.toISO(now));
            values.put("network", networkName);
            Logger.logDBInsert(PAGE_VIEW_SESSIONS_TABLE, values);
            wdb.insertOrThrow(PAGE_VIEW_SESSIONS_TABLE, null, values);
            ret = new PageViewSession(now.getTime(), networkName, now);
            wdb.setTransactionSuccessful();
        }
        finally {
            wdb.endTransaction();
        }
        return ret;
    }

    @Override
    public void updatePageViewSession(String networkName, Location location) {
        SQLiteDatabase wdb = getWritableDatabase();
        Cursor c = null;
        try {
            wdb.beginTransaction();
            // The most recent session is the one with the largest id, since ids are creation
            // timestamps.
            c = wdb.query(PAGE_VIEW_SESSIONS_TABLE
                    , new String[] {"max(id)"}
                    , null
                    , null
                    , null
                    , null
                    , null);

            if(c.moveToFirst()) {
                ContentValues values = new ContentValues();
                // Only non-null arguments are written, so passing null leaves that column
                // unchanged.
                if(networkName != null) {
                    values.put("network", networkName);
                }
                if(location != null) {
                    values.put("location", PageViewSession.encodeLocation(location));
                }
                long id = c.getLong(0);
                wdb.update(PAGE_VIEW_SESSIONS_TABLE, values, "id = ?", new String[] {String.valueOf(id)});
                Logger.logDebug("Changed current network type to:" + networkName + " and location to:" + location);
                wdb.setTransactionSuccessful();
            }
            else {
                throw new IllegalStateException("No session");
            }
        }
        finally {
            wdb.endTransaction();
            if(c != null) {
                c.close();
            }
        }
    }

    @Override
    public int addPageView(PageView pv) {
        int total = 0;
        SQLiteDatabase wdb = getWritableDatabase();
        Cursor c = null;
        try {
            wdb.beginTransaction();
            //get the session
            c = wdb.query(PAGE_VIEW_SESSIONS_TABLE, new String[] {"max(id)"}, null, null, null, null, null);
            if(c.moveToFirst()) {
                long sessionId = c.getLong(0);
                // The session cursor is closed and cleared before the variable is reused, so the
                // finally block closes only the count cursor.
                c.close();
                c = null;
                ContentValues values = new ContentValues();
                pv.save(values);
                values.put("sessionId", sessionId);
                Logger.logDBInsert(PAGE_VIEWS_TABLE, values);
                // Unlike insertOrThrow, insert reports a failure by returning -1, which is not
                // checked here.
                wdb.insert(PAGE_VIEWS_TABLE, null, values);
                // The count covers page views from every session, not just the current one.
                c = wdb.query(PAGE_VIEWS_TABLE, new String[] {"count(*)"}, null, null, null, null, null);
                if(c.moveToFirst()) {
                    total = c.getInt(0);
                    Logger.logDebug("We got " + total + " page entries");

                }
                wdb.setTransactionSuccessful();
            }
            else {
                throw new IllegalStateException("No session");
            }
        }
        finally {
            wdb.endTransaction();
            if(c != null) {
                c.close();
            }
        }
        return total;

    }

    @Override
    public List<PageView> getPageViews(long sessionId) {
        SQLiteDatabase rdb = getReadableDatabase();
        List<PageView> ret = new ArrayList<PageView>();
        Cursor c;
        // Returns the page views of one session in storage order; an unknown id gives an empty
        // list.
        c = rdb.query(PAGE_VIEWS_TABLE, null, "sessionId = ?", new String[] {String.valueOf(sessionId)}, null, null, null);
        try {
            while(c.moveToNext()) {
                PageView pv = new PageView();
                CursorSource cs = new CursorSource(c);
                pv.load(cs);
                ret.add(pv);
            }
        }
        finally {
            c.close();
        }
        return ret;
    }

    @Override
    public List<PageViewSession> getPageViewSessions() {
        SQLiteDatabase rdb = getReadableDatabase();
        List<PageViewSession> ret = new ArrayList<PageViewSession>();
        Cursor c;
        // Lists every session row, including the current one.
        c = rdb.query(PAGE_VIEW_SESSIONS_TABLE, null, null, null, null, null, null);
        try {
            while(c.moveToNext()) {
                PageViewSession pvs = new PageViewSession();
                CursorSource cs = new CursorSource(c);
                pvs.load(cs);
                ret.add(pvs);
            }
        }
        finally {
            c.close();
        }
        return ret;
    }

    @Override
    public void removePageViewSession(long sessionId) {
        SQLiteDatabase wdb = getWritableDatabase();
        // Page views are deleted before their session, as two separate statements with no
        // transaction around them.
        wdb.delete(PAGE_VIEWS_TABLE, "sessionId = ?", new String[] {String.valueOf(sessionId)});
        wdb.delete(PAGE_VIEW_SESSIONS_TABLE, "id = ?", new String[] {String.valueOf(sessionId)});
    }

	@Override
	public void addMediaItem(MediaItem mi, int thumbnailPixelWidth, int thumbnailPixelHeight, int imagePixelWidth, int imagePixelHeight) {
        SQLiteDatabase wdb = getReadableDatabase();
        wdb.beginTransaction();
        Cursor cursor = null;
        try{
            // A saved media row is identified by its URL, so saving the same URL twice does
            // nothing the second time.
            cursor = wdb.query(MEDIA_SAVED_TABLE, new String[] {"url"}, "url = ?", new String[] {mi.getUrl()}, null, null, null);
            boolean alreadyExists = false;
            if(cursor.moveToFirst()) {
                if (cursor.getString(0) != null) {
                    alreadyExists = true;
                }
            }
            cursor.close();
            if(!alreadyExists) {
                ContentValues mValues = new ContentValues();
                mi.save(mValues);
                try {
                	// The thumbnail falls back to the full URL when there is no thumbnail URL; its
                	// bytes are stored in the row so the saved list can show thumbnails straight
                	// from the database.
                	String thumbUrl = getMediaItemThumbUrl(mi);
                	byte[] thumb_bytes = fileCache.downloadImage(thumbUrl, thumbnailPixelWidth, thumbnailPixelHeight, true, fileCache, false);
                	mValues.put("thumbArray", thumb_bytes);
                	// The full-size image is downloaded into the file cache only; the database row
                	// holds just its metadata and thumbnail.
                	fileCache.downloadImage(mi.getUrl(), imagePixelWidth, imagePixelHeight, false, fileCache, true);
                	Logger.logDBInsert(MEDIA_SAVED_TABLE, mValues);
                	wdb.insertOrThrow(MEDIA_SAVED_TABLE, null, mValues);
                }
                catch(Exception x){
        			// Any download or insert failure is logged and ignored, so the row is never
        			// inserted and the transaction below still commits.
        			Logger.logWarning("Unable to store image to Cache and DB",x);
                }
            }
            wdb.setTransactionSuccessful();
        }
        finally {
            wdb.endTransaction();
            if (cursor!=null) cursor.close();
        }		
	}

	@Override
	public void removeMediaItem(MediaItem mi) {
        SQLiteDatabase wdb = getReadableDatabase();
        wdb.beginTransaction();
        Cursor cursor = null;
        try{
            // Both the row and the cached file are removed by URL.
            wdb.delete(MEDIA_SAVED_TABLE, "url = ?", new String[] {mi.getUrl()});
            fileCache.remove(mi.getUrl());
            wdb.setTransactionSuccessful();
        }
        finally {
            wdb.endTransaction();
            if (cursor!=null) cursor.close();
        }		
	}
	
	@Override
	public List<MediaItem> getAllMediaItems(boolean getPhotos) {
		SQLiteDatabase readDb = getReadableDatabase();
        List<MediaItem> ret = new ArrayList<MediaItem>();
        Cursor c = 	null;
        if(getPhotos){
			// Media type is matched by prefix: JPEG for photos, and MP4 or 3GPP for videos.
			c = readDb.query(MEDIA_SAVED_TABLE, null, "mediaType"+" LIKE ?", new String[] {"image/jpeg%"} , null, null, null);
		}else{
			c = readDb.query(MEDIA_SAVED_TABLE, null, "mediaType"+" LIKE ? OR mediaType"+" LIKE ?", new String[] {"video/mp4%","video/3gpp%"} , null, null, null);
		}

        InputStream is = null;
        try {
            CursorSource cs = new CursorSource(c);
            while(c.moveToNext()) {
                MediaItem mi = new MediaItem();
                mi.load(cs);
                // Each thumbnail blob stored by addMediaItem is decoded back into a Bitmap for the
                // item.
                byte[] imageByteArray = c.getBlob(c.getColumnIndexOrThrow("thumbArray"));
                is = new ByteArrayInputStream(imageByteArray);
                Bitmap theImage = BitmapFactory.decodeStream(is);
                mi.setThumbImage(theImage);
                ret.add(mi);
            }
        }
        finally {
            try {
				c.close();
                is.close();
			} catch (Exception e) {}
        }
		return ret;
	}
	
	@Override
	public String getFullImagePath(String url, int pixelsWidth, int pixelsHeight) {
		String sPathReturn = null;
		try {
			// Returns null when the cache reports an IOException.
			sPathReturn =  fileCache.getFullImagePath(url, pixelsWidth, pixelsHeight);
		} catch (IOException e) {
		}
		
		return sPathReturn;
	}
	
	@Override
	public boolean isMediaSaved(String url) {
        SQLiteDatabase wdb = getReadableDatabase();
        // The transaction is never marked successful; the method only reads, so ending it changes
        // nothing.
        wdb.beginTransaction();
        boolean isMediaSaved = false;
        Cursor cursor = null;
        try{
            cursor = wdb.query(MEDIA_SAVED_TABLE, new String[] {"url"}, "url = ?", new String[] {url}, null, null, null);
            if(cursor.moveToFirst()) {
                if (cursor.getString(0) != null) {
                    isMediaSaved = true;
                }
            }
            cursor.close();
        }
        finally {
            wdb.endTransaction();
            if (cursor!=null) cursor.close();
        }	
        return isMediaSaved;
	}
	
	
	public String getMediaItemThumbUrl(MediaItem mi){
		String sThumbnailUrl = null;
		// A missing thumbnail URL falls back to the media URL itself.
		if (mi.getThumbUrl() != null){
			sThumbnailUrl = mi.getThumbUrl();
		}else{
			sThumbnailUrl = mi.getUrl();
		}
		return sThumbnailUrl;
	}

}
