package io.github.vallevex.composeentity_ksp.base
