/*
 * A rating from one provider, turned into display strings. A zero vote count gives empty vote text
 * and a "-" rate. label drops the provider name when it equals the first entry of
 * Person.providers().
 */
package obmevio.omega.pages.details

import obmevio.omega.model.C
import obmevio.omega.sebebe.Person
import obmevio.omega.utils.Helpers

data class Rating(
    val provider: String,
    private val votes: Long,
    private val rate: Double,
    private val link: String?
) {

    fun isNoneEmpty(): Boolean {
        return rate > 0 && votes > 0;
    }

    fun label(): String {
        return if (provider == Person.providers()[0]) {
            "rating is ${rate()} by ${votes()} votes"
        } else {
            "${provider()} rating is ${rate()} by ${votes()} votes"
        }
    }

    fun provider(): String = C.name(provider)

    fun link() = link?.let { link ->
        if (link.startsWith("//")) "https:$link" else link
    }

    fun votes(): String {
        return if (votes == 0L) "" else Helpers.format(votes)
    }

    fun rate() = if (rate > 0 && votes > 0) rate.toString() else "-"
}
