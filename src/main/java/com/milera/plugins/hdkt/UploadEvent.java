package com.milera.plugins.hdkt;

/**
 * EventBus message: the page is ready, PhotoUploadActivity starts sending its photos.
 */
public class UploadEvent {
}
