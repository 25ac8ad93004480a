/*
 * Same as TappedMoviesFragment, but uses the class key that TVSerialStreamsFragment returns from
 * clazz().
 */
package obmevio.omega.tv

import obmevio.omega.sebebe.Function

class TappedSerialsFragment : TappedFragment() {
    override fun createFunction(): Function {
        return Function.async("tapped")
                .p("class", "aRCfIBjVTvGU8MqqKbSshw")
    }
}
