/*
 * A list of items, each a remote id with optional extras.
 */
package flipboard.model

class MyListResult(val items: List<Item>) {
    class Item(val remoteid: String, val title: String?, val service: String?, val proximityRank: Int? = null)
}
