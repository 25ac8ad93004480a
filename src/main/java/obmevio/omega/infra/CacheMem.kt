/*
 * Keeps one MutableLiveData per Mem id, seeded with the first Mem passed; later calls with that id
 * return the existing holder unchanged.
 */
package obmevio.omega.infra

import androidx.lifecycle.MutableLiveData

import java.util.WeakHashMap

import obmevio.omega.model.Mem

class CacheMem {
    companion object {

        private val cache = WeakHashMap<String, MutableLiveData<Mem>>()

        fun get(mem: Mem): MutableLiveData<Mem> {
            return cache[mem.id()] ?: MutableLiveData<Mem>().apply {
                this.value = mem
                cache[mem.id()] = this
            }
        }

    }
}
