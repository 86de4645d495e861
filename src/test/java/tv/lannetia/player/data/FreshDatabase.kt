package tv.lannetia.player.data

/**
 * Closes and forgets the database in TVUEDatabase's process-wide instance, as a fresh device or a
 * process restart has none. Tests call it before they open the database, whatever an earlier test
 * or class left there (Robolectric ends each test's TVUEApplication with onTerminate, whose release
 * of playback opens the database of that test's device), and after.
 */
fun forgetDatabase() = TVUEDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
    .let { field -> (field.get(null) as TVUEDatabase?)?.close(); field.set(null, null) }
