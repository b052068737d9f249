/*
 * Tests Playlist on its own: sequential and shuffled navigation, expansion of m3u entries, and
 * saving and loading through PlaylistLoader. screenPlaylist builds three asset tracks directly.
 * expand73 takes the id and name from a source expander for the Audio144573 folder, and the titles
 * and descriptions from resources. The files and types are passed in, so a test can mix assets
 * with URLs. A local HTTP server serves an m3u for the URL cases, and saved playlists go to the
 * app's private files.
 */
package com.fenviren.teloletbuspariwisata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static final String FOLDER_73 = "Audio144573/playlist_607742_417767_144573";

    private final Context context = RuntimeEnvironment.getApplication();

    // three asset tracks of Audio144574, nothing to expand
    private Playlist screenPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.path = "Audio144574/playlist_607742_417767_144574";
        return expander.expand(new String[] {"tone1.wav", "tone2.wav", "tone3.wav"},
                new String[] {"Tone 1", "Tone 2", "Tone 3"}, new String[] {"", "", ""},
                new String[] {"asset", "asset", "asset"}).getPlaylist();
    }

    // as Audio144573 and its PlaylistManager expand the playlist (EXPAND action)
    private Playlist expand73(String[] files, String[] types) {
        Playlist.PlaylistExpander source = new Playlist.PlaylistExpander(context);
        source.path = FOLDER_73;
        source.ownerClassName = "com.fenviren.teloletbuspariwisata.Audio144573";
        // The source playlist supplies only the id and name handed to the second expander, which
        // does the actual expansion.
        Playlist sourcePlaylist = source.getPlaylist();
        String[] titles = context.getResources().getStringArray(R.array.Audio144573_track_titles);
        String[] descriptions = context.getResources().getStringArray(R.array.Audio144573_track_descriptions);
        return new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name)
                .expand(files, titles, descriptions, types).getPlaylist();
    }

    @Test
    public void sequentialNavigationEndsOrWrapsByRepeatMode() {
        Playlist playlist = screenPlaylist();
        // A new playlist has no current track (-1). Three MANUAL steps go -1, 0, 1, 2, and a
        // fourth step with repeat off runs past the end back to -1.
        assertEquals(-1, playlist.getCurrentIndex());
        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, playlist.getCurrentIndex());
        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
        assertEquals("past the last track with repeat off", -1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, NEXT from index 2 wraps to 0, and PREVIOUS from 0 wraps back to 2.
        playlist.setCurrentIndex(2);
        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.moveToPrevious();
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(0);
        // With repeat off, PREVIOUS at index 0 stays at 0.
        playlist.moveToPrevious();
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsItsOrderFromTheCurrentTrack() {
        Playlist playlist = screenPlaylist();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(1);
        playlist.shuffle();
        // Six steps cover two rounds of three tracks, so order[i] and order[i + 3] must be equal
        // if the shuffled order is kept between rounds.
        int[] order = new int[6];
        Set<Integer> seen = new HashSet<Integer>();
        for (int i = 0; i < order.length; i++) {
            order[i] = playlist.getCurrentIndex();
            seen.add(order[i]);
            playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
        }
        assertEquals("the current track leads the order", 1, order[0]);
        assertEquals("every track once per round", 3, seen.size());
        for (int i = 0; i < 3; i++) {
            assertEquals("the order is kept", order[i], order[i + 3]);
        }
        playlist.setCurrentIndex(order[2]);
        // PREVIOUS follows the shuffled order, from order[2] back to order[1], and not to the
        // index one below.
        playlist.moveToPrevious();
        assertEquals(order[1], playlist.getCurrentIndex());

        Playlist other = screenPlaylist();
        // A fresh playlist with the same tracks is the same playlist, but it is unshuffled, so its
        // order differs from the shuffled one.
        assertTrue(other.isSamePlaylist(playlist));
        assertFalse(other.hasSameOrder(playlist));
        assertTrue(playlist.hasSameOrder(playlist));
    }

    @Test
    public void expandResolvesTheAssetM3u() {
        assertTrue(Playlist.isExpandable(context, R.array.Audio144573_track_types, R.array.Audio144573_track_files));
        // The gallery's photo file array, passed here as both types and files, holds nothing that
        // can be expanded.
        assertFalse(Playlist.isExpandable(context, R.array.Gallery89297_photo_files, R.array.Gallery89297_photo_files));

        Playlist playlist = expand73(context.getResources().getStringArray(R.array.Audio144573_track_files),
                context.getResources().getStringArray(R.array.Audio144573_track_types));
        // The bundled files are expanded into five tracks, the fourth of which is tone4.wav.
        assertEquals(5, playlist.size());
        assertEquals("tone4.wav", playlist.getItemUri(3));
        assertEquals("Tone 5", playlist.getItem(4).title);
        assertTrue(playlist.getItem(4).isAsset());
        assertEquals(FOLDER_73, playlist.audioFolder);
        assertEquals("com.fenviren.teloletbuspariwisata.Audio144573", playlist.ownerClassName);
    }

    @Test
    public void expandResolvesAnM3uUrlAndFailsOnAMissingOne() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Two entries: a live one with EXTINF length -1 and an absolute URL, and one with
                // a relative path that must be resolved against the m3u's folder, giving base +
                // "/lists/songs/song.mp3".
                byte[] body = "#EXTM3U\n#EXTINF:-1,Live radio\nhttp://127.0.0.1:9/live\n#EXTINF:61,Song\nsongs/song.mp3\n"
                        .getBytes("UTF-8");
                boolean found = exchange.getRequestURI().getPath().equals("/lists/radio.m3u");
                // Any other path gets a 404 with length -1, meaning the response has no body.
                exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
                if (found) {
                    OutputStream out = exchange.getResponseBody();
                    out.write(body);
                    out.close();
                }
                exchange.close();
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            Playlist playlist = expand73(new String[] { "tone1.wav", base + "/lists/radio.m3u" },
                    new String[] { "asset", "playlist" });
            // One asset plus the two m3u entries makes three items.
            assertEquals(3, playlist.size());
            assertTrue(playlist.getItem(1).streamType.isLiveStream());
            assertEquals("Live radio", playlist.getItem(1).title);
            assertEquals(base + "/lists/songs/song.mp3", playlist.getItemUri(2));
            assertTrue(playlist.getItem(2).isCacheable());

            // When the m3u cannot be fetched, the whole expansion yields null.
            assertNull(expand73(new String[] { base + "/lists/gone.m3u" }, new String[] { "playlist" }));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void savedPlaylistLoadsBackWithItsExpansionTime() throws Exception {
        Playlist expanded = expand73(context.getResources().getStringArray(R.array.Audio144573_track_files),
                context.getResources().getStringArray(R.array.Audio144573_track_types));
        new Playlist.PlaylistLoader(expanded).saveFile(context, "Audio144573_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.loadFile(context, "Audio144573_playlist.json");
        assertFalse(loader.hasFailed());
        long expandedAt = loader.lastModifiedMillis;
        // lastModifiedMillis is the time of the save just made, so it lies within a minute of now.
        assertTrue(System.currentTimeMillis() - expandedAt < 60000);
        Playlist loaded = loader.getPlaylist(context);
        assertTrue(loaded.isSamePlaylist(expanded));
        assertEquals(5, loaded.size());
        assertEquals(3, loaded.indexOf(expanded.getItem(3)));
        assertEquals(FOLDER_73, loaded.audioFolder);
        assertEquals(expanded.ownerClassName, loaded.ownerClassName);

        // the screens save the playlist again after each load: its age must still count from the expansion
        Thread.sleep(5);
        new Playlist.PlaylistLoader(loaded).saveFile(context, "Audio144573_playlist.json");
        Playlist.PlaylistLoader again = new Playlist.PlaylistLoader();
        again.loadFile(context, "Audio144573_playlist.json");
        assertEquals(expandedAt, again.lastModifiedMillis);

        Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
        // The state is set to CANCELLED before loading, and the loader still reports itself
        // cancelled afterwards.
        cancelled.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        cancelled.loadFile(context, "Audio144573_playlist.json");
        assertTrue(cancelled.isCancelled());

        // Overwrites the saved file with text that is not a playlist.
        OutputStream out = context.openFileOutput("Audio144573_playlist.json", Context.MODE_PRIVATE);
        out.write("<html>".getBytes("UTF-8"));
        out.close();
        Playlist.PlaylistLoader broken = new Playlist.PlaylistLoader();
        broken.loadFile(context, "Audio144573_playlist.json");
        assertTrue("a file that is no playlist fails, so the screen expands anew", broken.hasFailed());

        try {
            // A file that does not exist makes loadFile throw FileNotFoundException instead of
            // marking the loader failed.
            new Playlist.PlaylistLoader().loadFile(context, "Audio144599_playlist.json");
            fail("no such file");
        } catch (FileNotFoundException expected) {
        }
    }
}
