/*
 * Builds ProviderSpec entries for the provider grid from Settings and ArcoreFlags. objects yields
 * two Filament render variants, or nothing. arcore always yields six ARCore entries in fixed
 * order. Their rates come from the Settings Hz values, and availability, sizes and reasons come
 * from the flags.
 */
package art.federicomoran.arcapture

/**
 * Catalogo de proveedores de capacidad para la grilla de providers, derivado del
 * Settings + soporte real del dispositivo (ArcoreFlags).
 */
object ProviderCatalog {
    fun objects(s: Settings): List<CapabilityProvider> {
        // Only the value 0 disables objects; any other value returns both render variants.
        if (s.i("objects") == 0) return emptyList()
        return listOf(
            ProviderSpec("filament.pbr", "objects", ProviderKind.SDK, 100, null, null,
                "render PBR, todos los cuadros", "Apache-2.0", "object_render"),
            ProviderSpec("filament.pbr.half", "objects", ProviderKind.SDK, 50, null, null,
                "render PBR, 1 de cada 2 cuadros", "Apache-2.0", "object_render"),
        )
    }

    // Hz <= 0 -> sin frecuencia (null).
    private fun arcoreHz(d: Double): Double? = if (d <= 0.0) null else d

    /**
     * The order is pose, planes, points, light, raw depth, automatic depth, semantics. Only pose
     * is marked essential.
     */
    fun arcore(f: ArcoreFlags, s: Settings): List<CapabilityProvider> = buildList {
        add(ProviderSpec("arcore.vio", "pose", ProviderKind.SDK, 100, null, null,
            "m, quaternion", null, "pose", essential = true))
        // The unavailable reason is null exactly when the flag is true, so the reason and
        // availability never disagree. The same pattern repeats below.
        add(ProviderSpec("arcore.planes", "planes", ProviderKind.SDK, 100, null, arcoreHz(s.planesHz),
            "m", null, "planes", available = f.planes,
            unavailableReason = if (f.planes) null else "plane finding apagado"))
        add(ProviderSpec("arcore.points", "points", ProviderKind.SDK, 100, null, arcoreHz(s.pointsHz),
            "m",
            null, "points"))
        add(ProviderSpec("arcore.env_hdr", "light", ProviderKind.SDK, 100, null, arcoreHz(s.lightHz),
            "SH l<=2 + direccion + cubemap HDR", null, "light", available = f.envHdr,
            unavailableReason = if (f.envHdr) null else "Environmental HDR no soportado o apagado"))
        // Raw and automatic depth share the depth stream and depthHz. They differ in the fourth
        // argument, 70 against 60, and in the size taken from the flags.
        add(ProviderSpec("arcore.depth.raw", "depth", ProviderKind.SDK, 70, f.depthRawSize,
            arcoreHz(s.depthHz), "mm u16 + confianza u8", null, "depth.raw", available = f.depthRaw,
            unavailableReason = if (f.depthRaw) null else "depth raw no disponible (depth_mode=off o no soportado)"))
        add(ProviderSpec("arcore.depth.auto", "depth", ProviderKind.SDK, 60, f.depthAutoSize,
            arcoreHz(s.depthHz), "mm u16", null, "depth.auto", available = f.depthAuto,
            unavailableReason = if (f.depthAuto) null else "depth AUTOMATIC no disponible (depth_mode!=auto o no soportado)"))
        // The condition is written inverted but gives the same pairing as the entries above.
        add(ProviderSpec("arcore.semantics", "semantic", ProviderKind.SDK, 100, null, arcoreHz(s.semanticHz),
            "label u8 + conf u8", null, "semantic", available = f.semantics,
            unavailableReason = if (!f.semantics) "semantica apagada o no soportada" else null))
    }
}
