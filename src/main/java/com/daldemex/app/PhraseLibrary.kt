/*
 * Picks a Spanish message for a call mood so that, within one mood, every phrase variant is served
 * once before any repeats. next first reads the "art_rotation" preferences and an owned-reward
 * check, and may hand the whole call to ChemistryTheme. Otherwise it expands the mood's base
 * phrases with a fixed list of suffixes into an indexed pool. It then draws indices from a
 * shuffled queue kept in the "phrase_rotation" preferences under per-mood keys. That queue and the
 * last served index persist between calls, so the pool's order must stay stable for stored indices
 * to keep pointing at the same text.
 */
package com.daldemex.app

import android.content.Context
import kotlin.random.Random

/**
 * A singleton with no mutable fields of its own; all rotation progress lives in SharedPreferences,
 * so state survives process restarts rather than resetting with the object.
 */
object PhraseLibrary {
    /**
     * Base phrases keyed by the exact mood string, case-sensitive. A mood not among these keys
     * yields no base phrases, and next then returns an empty string. "Divertida" has a list here
     * but no suffix branch of its own, so it uses the fallback suffixes. Reordering, inserting or
     * removing entries shifts pool indices and changes what already-stored queue indices point at.
     */
    private val templates = mapOf(
        "Alegre" to listOf(
            "Hoy he colgado con una sonrisa que no me cabe en la cara 😄",
            "¡Qué alegría escucharte! Me has cambiado el día por completo.",
            "Hay llamadas que son una fiesta sin salir de casa 🎉",
            "Me has recargado el buen humor al cien por cien.",
            "Esta conversación se merece confeti, aplausos y repetición.",
            "Si todas las llamadas fueran así, viviría pegado al teléfono.",
            "Lo mejor de hoy ha sido escuchar tu voz.",
            "Nos hemos reído tanto que casi se me olvida colgar 😂",
            "Una llamada cortita, una alegría enorme.",
            "Las buenas noticias saben mejor cuando vienen de ti.",
            "Acabo de ganar una sonrisa sin comprar un solo décimo.",
            "¡Eso sí que ha sido una dosis de energía positiva!",
            "Mi día iba normalito hasta que sonó tu llamada.",
            "No sé qué me ha gustado más: la charla o las risas.",
            "Esta llamada ha puesto banda sonora a mi buen humor.",
            "Me quedo con el corazón ligero y la cara alegre.",
            "Hay voces que convierten un lunes en viernes.",
            "Si tuviera que ponerle nota a esta alegría, me faltan estrellas.",
            "¡Gracias por hacer que una simple llamada sea especial!",
            "Nos hemos puesto al día y me has puesto de buen humor.",
            "Esta conversación ha tenido más chispa que una verbena.",
            "Risas compartidas: el mejor recuerdo que me llevo.",
            "En cuanto colgué, me entraron ganas de volver a llamarte.",
            "Hoy el teléfono me ha traído una de las buenas.",
            "Qué gusto cuando una conversación fluye así de fácil.",
            "Por llamadas como esta merece la pena contestar siempre.",
            "Un ratito hablando y el mundo parece un poquito mejor.",
            "Me has arrancado una carcajada de las que se oyen lejos.",
            "¡Plan perfecto: charla contigo y sonrisa garantizada!",
            "Que se repita pronto, porque me has alegrado la tarde."
        ),
        "Triste" to listOf(
            "Hay llamadas que se quedan dando vueltas en la cabeza.",
            "Hoy necesitaba una buena noticia, pero llegó una conversación difícil.",
            "Colgar no siempre significa dejar de sentir.",
            "Ha sido una charla de esas que te hacen guardar silencio.",
            "Se me ha quedado un nudo en la garganta al despedirme.",
            "Me hubiera gustado terminar esta llamada con una sonrisa.",
            "Algunas palabras pesan más después de colgar.",
            "Una conversación triste también puede ser necesaria.",
            "Hoy esta llamada me ha tocado más de lo que esperaba.",
            "Hay momentos en los que escuchar es lo único que podemos hacer.",
            "Ojalá la próxima vez tengamos motivos para reír.",
            "Me quedo pensando en todo lo que no supe decir.",
            "No todas las llamadas son alegres, pero algunas importan mucho.",
            "Hay despedidas pequeñas que se sienten enormes.",
            "Gracias por hablar conmigo incluso en un día complicado.",
            "Esta conversación ha dejado el corazón un poco encogido.",
            "Hoy las palabras me han costado más de la cuenta.",
            "Al colgar, me he quedado mirando la pantalla un rato.",
            "Hay noticias que uno desearía no escuchar por teléfono.",
            "Me hubiera gustado poder darte un abrazo en lugar de despedirme.",
            "Con algunas llamadas basta un silencio para entenderlo todo.",
            "Una charla sincera, aunque duela, también tiene valor.",
            "Hoy nos faltaron las risas, pero no la confianza.",
            "Espero que mañana esta conversación pese un poco menos.",
            "Me quedo con las ganas de que todo vaya mejor.",
            "Hay veces que una voz le pone nombre a lo que sentimos.",
            "Las conversaciones difíciles también nos acercan.",
            "Ojalá pronto podamos recordar esta llamada con tranquilidad.",
            "Hoy necesitábamos escucharnos, aunque no fuera fácil.",
            "No ha sido un momento alegre, pero sí un momento importante."
        ),
        "Cansado" to listOf(
            "Mi batería social estaba al dos por ciento y aun así contesté 😴",
            "Me merezco un café por cada minuto de esta conversación.",
            "Ha sido una buena charla, pero ahora pido modo avión.",
            "El teléfono con cobertura y yo sin energía.",
            "Si bostezo durante la llamada, prometo que no es personal.",
            "Esta conversación me ha encontrado en modo ahorro de batería.",
            "Ahora necesito una siesta de campeonato.",
            "Con cariño te lo digo: hoy estoy para pocas llamadas.",
            "Mi almohada y yo tenemos una cita urgente.",
            "He atendido la llamada con el último resto de energía.",
            "La charla estuvo bien; mis neuronas están pidiendo vacaciones.",
            "Mi cabeza decía sí y mis párpados decían buenas noches.",
            "Hoy solo me quedan fuerzas para mandar un emoji.",
            "Podemos hablar otra vez cuando haya dormido veinte horas.",
            "¡Menudo día! Esta llamada ha sido la última misión.",
            "Voy a poner el móvil a cargar y a mí también.",
            "He sobrevivido a la conversación y al cansancio.",
            "Si he contestado lento, es que mi cerebro iba cargando.",
            "Hoy la voz me pesa más que el teléfono.",
            "Necesito silencio, sofá y una manta después de esto.",
            "Enhorabuena, has hablado con mi versión a medio gas.",
            "Mi energía está en números rojos, pero ahí seguimos.",
            "Esta llamada me pilló justo antes de convertirme en calabaza.",
            "Mis ganas de hablar iban andando; mi sueño iba corriendo.",
            "Hoy he dado todo lo que tenía: unos cuantos bostezos.",
            "Gracias por la charla. Mi cuerpo ya ha fichado la salida.",
            "Mi próxima conversación será con la almohada.",
            "Perdona si soné dormido: era el tráiler del sueño.",
            "Hoy el teléfono debería traer opción de siesta automática.",
            "Buena charla, pero cierro por descanso del personal."
        ),
        "Enfadado" to listOf(
            "Esta llamada necesitaba un giro de guion urgente 🥱",
            "He mirado el reloj tantas veces que ya somos amigos.",
            "Si la conversación fuera una serie, saltaría la intro.",
            "Ha faltado música, emoción y quizá un dragón.",
            "Hoy la charla iba en modo cámara lenta.",
            "Por momentos he oído crecer las plantas del salón.",
            "Mi atención se ha ido de excursión sin avisar.",
            "Esta llamada venía con el botón de pausa activado.",
            "Si me dan una estrella por cada bostezo, gano.",
            "Podríamos haber añadido un poco de suspense al asunto.",
            "Ni el tono de llamada se esperaba este argumento.",
            "Ha sido tan tranquila que casi escucho el silencio.",
            "Necesitábamos un presentador y una pregunta sorpresa.",
            "Me ha dado tiempo a organizar mentalmente el armario.",
            "Una llamada sin sobresaltos... ni emoción detectable.",
            "Alguien debería inventar el adelanto rápido de las charlas.",
            "Si esto fuera un podcast, habría cambiado de episodio.",
            "La conversación iba tan lenta que llegué antes a mañana.",
            "Hoy el teléfono ha trabajado más que la conversación.",
            "Creo que hasta las notificaciones se quedaron dormidas.",
            "Nos faltó una historia divertida para levantar aquello.",
            "Una charla correcta, pero con más calma que un domingo.",
            "Podríamos poner un concurso de chistes la próxima vez.",
            "Esta vez la chispa decidió tomarse el día libre.",
            "El silencio tuvo más protagonismo del esperado.",
            "Con un poquito de cotilleo, esto habría mejorado bastante.",
            "Ha faltado salsa para tanta conversación.",
            "Hoy la llamada venía en versión documental sin narrador.",
            "Lo mejor es que siempre podemos intentarlo de nuevo.",
            "Ni drama ni comedia: hoy tocó episodio de relleno."
        ),
        "Importante" to listOf(
            "Escuchar tu voz siempre es como volver a casa ❤️",
            "Si pudiera, te mandaría un abrazo por la línea.",
            "Hoy tu llamada ha sido mi rincón favorito del día.",
            "Hay personas que hacen bonito hasta el silencio.",
            "Me da igual la duración: nunca me canso de escucharte.",
            "Con tu voz, cualquier distancia parece más pequeña.",
            "Una llamada tuya y ya me siento un poquito más cerca.",
            "Qué bonito es tener alguien con quien hablar de todo.",
            "Si esta conversación fuera un abrazo, no lo soltaría.",
            "Me has dejado una sonrisa de esas que duran horas.",
            "Ya estoy pensando en la próxima vez que te escuche.",
            "Gracias por estar al otro lado cuando te necesito.",
            "Hay charlas que son un refugio; esta ha sido una.",
            "Contigo hasta un simple hola tiene algo especial.",
            "Ojalá pudiéramos cambiar el auricular por un abrazo.",
            "Después de hablar contigo, el día se ve más bonito.",
            "Te guardo un abrazo enorme para cuando nos veamos.",
            "Qué suerte tener a alguien con quien las palabras salen solas.",
            "La mejor parte de esta llamada ha sido sentirte cerca.",
            "Me habría quedado un ratito más escuchándote.",
            "Tu voz tiene ese algo que me da tranquilidad.",
            "Algunas personas hacen hogar incluso a través del teléfono.",
            "Esta charla me ha llenado el corazón sin hacer ruido.",
            "Si las estrellas hablaran, hoy dirían tu nombre.",
            "Ha sido una conversación pequeña con un cariño gigante.",
            "De todas las llamadas, las tuyas tienen sitio especial.",
            "Hay voces que uno reconoce incluso con los ojos cerrados.",
            "Una buena charla contigo vale más que mil mensajes.",
            "Ya sabes dónde encontrarme cuando necesites hablar.",
            "Gracias por regalarme un ratito de ti."
        ),
        "Divertida" to listOf(
            "¡Atención premium! Te doy cinco estrellas y una croqueta imaginaria 😜",
            "Esta llamada merece un premio, pero el presupuesto no llega.",
            "Menuda conversación: ni Netflix tiene estos guiones.",
            "Si la graban, acabamos nominados a mejor comedia.",
            "Te doy estrellas porque la propina me la gasté en chuches.",
            "¡Qué nivel! La próxima llamada que sea con público.",
            "Esta charla ha tenido más vueltas que una rotonda.",
            "Acabo de colgar y ya quiero saber el próximo capítulo.",
            "Si esto fuera una película, no la podrían poner en horario infantil.",
            "Esta conversación debería llevar etiqueta de alto voltaje.",
            "¡Qué peligro tenemos cuando nos da por hablar!",
            "El teléfono ha aguantado, pero mi seriedad no.",
            "Entre tú y yo deberíamos cobrar por entretener.",
            "Hay llamadas tranquilas, y luego están las nuestras.",
            "Me he reído tanto que el vecino quiere una copia.",
            "¡Próxima llamada con palomitas, por favor!",
            "Hoy no hemos arreglado el mundo, pero lo hemos comentado entero.",
            "Menos mal que las llamadas no tienen detector de tonterías.",
            "Si el aburrimiento llama, que hable con nosotros.",
            "Tu llamada ha superado el control de calidad del cachondeo.",
            "Hoy el móvil casi pide vacaciones después de escucharnos.",
            "Nos han faltado dos cámaras y un presentador.",
            "Esto parecía una reunión, pero del club de los sinvergüenzas.",
            "Si nos dan un micrófono, cerramos la emisora.",
            "Qué ganas de liar una buena... conversación, se entiende.",
            "¡Esta charla se ha salido del guion por completo!",
            "Se confirma: juntos tenemos poco remedio y mucha risa.",
            "El próximo episodio lo hacemos en directo.",
            "Al final he colgado porque la risa no me dejaba hablar.",
            "Te llevas cinco estrellas y el título de artista del teléfono."
        )
    )

    /**
     * Returns one phrase for mood and advances that mood's persisted rotation by one step. Each
     * call rebuilds the full pool from templates and suffixes before reading the stored queue.
     */
    fun next(context: Context, mood: String): String {
        // Both conditions must hold to divert. The selected category must equal "quimica", with
        // "all" assumed when nothing is stored, and "quimica" must appear in what
        // CallRewards.owned returns. If the category is chosen but not owned, normal mood phrases
        // are served.
        if (
            context.getSharedPreferences("art_rotation", Context.MODE_PRIVATE)
                .getString("category", "all") == "quimica" &&
            CallRewards.owned(context).contains("quimica")
        ) {
            // The mood argument is ignored on this path, and the phrase_rotation queues are
            // neither read nor advanced.
            return ChemistryTheme.next(context)
        }

        // A missing mood gives an empty list rather than null, so the pool loop below simply
        // produces nothing.
        val baseList = templates[mood] ?: emptyList()
        // Every branch has six entries, and the first is empty so the bare base phrase is one of
        // the variants. Any mood without its own branch, including "Divertida" and unknown
        // strings, takes the else list.
        val suffixes = when (mood) {
            "Alegre" -> listOf("", " ¡Que se repita!", " Me quedo con esa sonrisa.", " Un buen recuerdo para hoy.", " Esto merece estrellas.", " Gracias por ese ratito.")
            "Triste" -> listOf("", " Poco a poco.", " Mañana lo veré de otra manera.", " También hay que escuchar lo difícil.", " Me doy un momento para respirar.", " Cada conversación deja algo.")
            "Enfadado" -> listOf("", " Mejor dejarlo reposar.", " La próxima, con más calma.", " Respirar antes de responder.", " Hoy me quedo con la lección.", " También sé cuándo colgar.")
            "Cansado" -> listOf("", " Ahora toca descansar.", " Necesito recargar pilas.", " La próxima, con un café.", " Por hoy, misión cumplida.", " Me guardo un poco de silencio.")
            "Importante" -> listOf("", " Un momento que cuenta.", " Me lo guardo como recuerdo.", " Gracias por estar ahí.", " Hay llamadas especiales.", " Esto se queda conmigo.")
            else -> listOf("", " ¡Menuda conversación!", " Repetimos cuando quieras.", " El teléfono también tiene su comedia.", " Para el archivo de momentos únicos.", " Esto merece una segunda parte.")
        }
        // Pool size is bases × suffixes. For "Alegre" that is 30 × 6 = 180 entries, indexed 0 to
        // 179.
        val pool = ArrayList<String>(baseList.size * suffixes.size)
        // Base is the outer loop and suffix the inner, so index = baseIndex × 6 + suffixIndex. For
        // example, index 7 is the second Alegre phrase followed by " ¡Que se repita!".
        for (base in baseList) {
            for (suffix in suffixes) pool += "$base$suffix"
        }
        // This return happens before any preference is touched, so an unknown mood leaves no queue
        // or last-index keys behind.
        if (pool.isEmpty()) return ""

        // Persisted queue of shuffled indices so no phrase repeats until the pool is exhausted.
        val prefs = context.getSharedPreferences("phrase_rotation", Context.MODE_PRIVATE)
        // Each mood has its own key pair, so moods rotate independently and one mood's progress
        // never consumes another's.
        val queueKey = "queue_$mood"
        val lastKey = "last_$mood"
        // On first use the default is empty; splitting "" gives a single empty token, which fails
        // toIntOrNull and leaves an empty queue that triggers a refill.
        val stored = prefs.getString(queueKey, "").orEmpty()
        // Parsing drops non-numeric tokens and indices outside the current pool, for example ones
        // stored when the pool was larger. distinct removes repeats, so a damaged stored string
        // can shorten the cycle but cannot serve an index twice from one queue.
        val queue = stored.split(",")
            .mapNotNull { it.toIntOrNull() }
            .filter { it in pool.indices }
            .distinct()
            .toMutableList()

        // The queue is refilled only once it is fully drained, which is what makes every variant
        // appear once per cycle.
        if (queue.isEmpty()) {
            // A fresh permutation of all pool indices begins the next cycle.
            queue += pool.indices.shuffled(Random)
            // -1 is never a valid index, so with no recorded last phrase the swap check below
            // cannot match.
            val lastIndex = prefs.getInt(lastKey, -1)
            // This prevents the last phrase of one cycle from also opening the next. The size
            // guard matters because with one entry there is nothing to swap, and (1 until
            // 1).random() would throw on the empty range.
            if (queue.size > 1 && queue.first() == lastIndex) {
                // The swap partner is drawn from positions 1 to size−1, so the repeated index
                // moves to a random later spot rather than always to the second.
                val swapIndex = (1 until queue.size).random()
                val first = queue[0]
                queue[0] = queue[swapIndex]
                queue[swapIndex] = first
            }
        }

        // Taking from the front consumes the queue in its shuffled order. The queue is non-empty
        // here because the pool is non-empty and any empty queue was just refilled.
        val selectedIndex = queue.removeAt(0)
        // The remaining queue and the served index are written together so that the next call
        // resumes the cycle. After the final draw of a cycle the stored queue becomes "", which
        // the next call treats as empty. apply writes asynchronously and does not report failure.
        prefs.edit()
            .putString(queueKey, queue.joinToString(","))
            .putInt(lastKey, selectedIndex)
            .apply()

        // selectedIndex came either from parsed values already filtered to pool.indices or from a
        // fresh permutation of them, so the lookup stays in range.
        return pool[selectedIndex]
    }
}
