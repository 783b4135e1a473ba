package com.torbetix.nadadering.mobilelegendslengkap;

/** Marks a component that carries out cache actions; it declares nothing. */
public interface ActionTask {
}
