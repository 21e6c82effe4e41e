/*
 * Top-level mutable globals hold the player's current book, section and chapter, its chapter list
 * and its sleep-timer state. They live only in process memory, so a new process starts again from
 * these initial values.
 */
package com.sylanix.apps.tamil.Siddha.history

/*
 * What the playback service is doing, read by the player screen and kept while the app lives.
 */

/** "mediaPlayerNotStarted", "mediaPlayerBuffering", "mediaPlayerPlaying" or "mediaPlayerPaused". */
var audioBookMediaPlayerState = "mediaPlayerNotStarted"
var currentPlayingBookId = 0
/**
 * Section and chapter ids start counting at 1.
 */
var currentPlayingSectionId = 1
var currentPlayingChapterId = 1
var currentPlayingAudioBookSectionName = ""
var currentPlayingAudioBookChapterName = ""

/** The player's chapter list: each SectionMeta followed by its ChapterData rows. */
var chaptersList: ArrayList<Any> = arrayListOf()

/** The sleep timer: it stops playback once the played time reaches the end, in milliseconds. */
var isAudioBookMediaPlayerTimerActive = false
var audioBookMediaPlayerEndTimer = 0
var audioBookMediaPlayerTotalPlayedTime = 0
