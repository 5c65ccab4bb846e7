/*
 * Fixes the exact output of TextProcessor.improvePunctuation for lowercase recognized text. The
 * cases cover trimming, capitalizing the first letter, a ? or . chosen from the first word, and an
 * end mark the input already has being kept. They also cover commas before conjunctions except as
 * the second word, and commas placed around the middle of long sentences.
 */
package com.example.dinoaichat.utils

import org.junit.Assert.assertEquals
import org.junit.Test

/** The punctuation that WorkingVoiceService gives recognized text that has none. */
class TextProcessorTest {
    @Test
    fun endMarkFollowsTheFirstWord() {
        assertEquals("Where is the park?", TextProcessor.improvePunctuation("where is the park"))
        assertEquals("I see a bird.", TextProcessor.improvePunctuation("  i see a bird  "))
        assertEquals("Hello there.", TextProcessor.improvePunctuation("hello there."))
        // Whitespace-only input comes back unchanged, not trimmed to empty.
        assertEquals("   ", TextProcessor.improvePunctuation("   "))
    }

    @Test
    fun commasGoBeforeConjunctionsButNotAfterTheFirstWord() {
        assertEquals("I like apples, and pears.", TextProcessor.improvePunctuation("i like apples and pears"))
        assertEquals("We stayed in, because it rained.", TextProcessor.improvePunctuation("we stayed in because it rained"))
        assertEquals("Cats and dogs.", TextProcessor.improvePunctuation("cats and dogs"))
    }

    @Test
    fun longSentencesGetCommasAroundTheMiddleAvoidingStopWords() {
        assertEquals(
            "We saw many big green, frogs, near the old pond.",
            TextProcessor.improvePunctuation("we saw many big green frogs near the old pond")
        )
    }
}
