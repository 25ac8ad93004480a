/*
 * Builds the list for the tapped function from the base fragment's library map instead of adding
 * rows directly. processItem turns each entry that has a timestamp into a Mem, unwrapping a nested
 * object when one is present, and keeps only the first item per id. postProcessing then appends
 * the whole library and sets lastPosition to its size.
 */
package obmevio.omega.tv

import android.content.Context
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import obmevio.omega.model.Mem
import obmevio.omega.sebebe.Function
import obmevio.omega.tv.presenter.CardPresenter

open class TappedFragment : StreamFragment() {
    override fun createFunction(): Function {
        return Function.async("tapped")
    }

    /**
     * Returns false to the base fragment's cache check for this list.
     */
    override fun useCache(): Boolean {
        return false;
    }

    override fun content(): Function2<Mem, Context, String> {
        return CardPresenter.RATING;
    }

    override fun processItem(list: MutableList<Mem>, pool: MutableMap<String, Mem>, data: JsonNode) {
        if(data.has("timestamp")) {
            val movie = (data as ObjectNode).let { node ->
                if(node.has("aRCfIBjVTvGU8MqqKbSshw")) {
                    // The nested object becomes the item, and one field is copied onto it from the
                    // outer entry when the outer entry has that field.
                    node.get("aRCfIBjVTvGU8MqqKbSshw").let{ json ->
                        val cNode = json as ObjectNode;
                        if(node.has("J_idf4PaR7WBF8v-z2zaxA")) {
                            cNode.put("J_idf4PaR7WBF8v-z2zaxA", node.get("J_idf4PaR7WBF8v-z2zaxA"));
                        }
                        cNode
                    };
                } else {
                    node;
                }
            }.let{ json -> Mem.of(json) }
            // A repeated id keeps the first item seen, and later duplicates are dropped.
            if(!this.library.containsKey(movie.id())) {
                this.library.put(movie.id(), movie)
            }
        }
    }

    override fun postProcessing(list: MutableList<Mem>) {
        val items = ArrayList<Mem>(this.library.size);
        items.addAll(this.library.values)
        list.addAll(items);
        // With 7 distinct ids in the library, 7 items are appended and lastPosition becomes 7.
        lastPosition = items.size;
    }
}
