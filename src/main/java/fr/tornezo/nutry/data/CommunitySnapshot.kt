/*
 * Groups community data into live cards, four activity feed lists and member cards.
 */
package fr.tornezo.nutry.data

data class CommunitySnapshot(
    val live: List<LiveCard>,
    val workouts: List<FeedCard>,
    val meals: List<FeedCard>,
    val runs: List<FeedCard>,
    val rides: List<FeedCard>,
    val members: List<MemberCard>,
)
